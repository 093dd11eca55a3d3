/*
 * Deletes a group, then reads back every remaining group; a failure in either step is logged and
 * gives an empty list instead of throwing.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.Logs

internal suspend fun performDeleteGroupRemaining(group: ProxyGroup): List<ProxyGroup> {
    try {
        GroupManager.deleteGroup(group.id)
    } catch (e: Exception) {
        Logs.w(e)
        // Returns early, so a failed delete never reports the group list.
        return emptyList()
    }
    return try {
        SagerDatabase.groupDao.allGroups()
    } catch (e: Exception) {
        Logs.w(e)
        emptyList()
    }
}
