package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.fmt.AbstractBean

object ProfileManager {

    /** Stores the bean as a new node, last in the group, and returns it with its id. */
    fun createProfile(groupId: Long, bean: AbstractBean): ProxyEntity {
        val profile = ProxyEntity(groupId = groupId).putBean(bean)
        profile.userOrder = SagerDatabase.proxyDao.nextOrder(groupId) ?: 1L
        profile.id = SagerDatabase.proxyDao.addProxy(profile)
        return profile
    }

    fun deleteProfile(groupId: Long, profileId: Long) {
        SagerDatabase.proxyDao.deleteById(groupId, profileId)
    }

    /**
     * Writes the node back. Suspend for its Kotlin callers, but it never suspends, so Java may call
     * it by reflection with a null Continuation.
     */
    @Suppress("RedundantSuspendModifier")
    suspend fun updateProfile(profile: ProxyEntity) {
        SagerDatabase.proxyDao.updateProxy(profile)
    }

    @Suppress("RedundantSuspendModifier")
    suspend fun updateProfile(profiles: List<ProxyEntity>) {
        SagerDatabase.proxyDao.updateProxy(profiles)
    }

    fun getRules(): List<RuleEntity> = SagerDatabase.rulesDao.allRules()
}
