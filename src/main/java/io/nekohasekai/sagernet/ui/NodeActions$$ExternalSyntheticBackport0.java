/*
 * Declares an empty final class with no fields or methods.
 */
package io.nekohasekai.sagernet.ui;

public final class NodeActions$$ExternalSyntheticBackport0 {}
