package io.nekohasekai.sagernet

/** Values of [io.nekohasekai.sagernet.database.ProxyGroup.type]. */
object GroupType {
    /** A local group whose nodes are added by hand or imported. */
    const val BASIC = 0

    /** A group filled from its subscription link. */
    const val SUBSCRIPTION = 1
}
