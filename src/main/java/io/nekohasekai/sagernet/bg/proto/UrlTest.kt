package io.nekohasekai.sagernet.bg.proto

/** The same latency test under the name the parallel test code imports. */
typealias UrlTest = io.nekohasekai.sagernet.bg.test.UrlTest
