package io.nekohasekai.sagernet.database

object GroupManager {

    /** Receives the outcome of subscription updates; the home screen clears it while it reports itself. */
    interface Interface {
        suspend fun onUpdateSuccess(group: ProxyGroup, added: Int, changed: Int, removed: Int, byUser: Boolean)

        suspend fun onUpdateFailure(group: ProxyGroup, message: String)
    }

    var userInterface: Interface? = null

    /** Stores the group last in order, sets its new id on it and returns it. */
    fun createGroup(group: ProxyGroup): ProxyGroup {
        group.userOrder = SagerDatabase.groupDao.nextOrder() ?: 1L
        group.id = SagerDatabase.groupDao.createGroup(group)
        return group
    }

    /** Deletes the group with its nodes. */
    fun deleteGroup(groupId: Long) {
        SagerDatabase.instance.runInTransaction {
            SagerDatabase.proxyDao.deleteByGroup(groupId)
            SagerDatabase.groupDao.deleteById(groupId)
        }
    }
}
