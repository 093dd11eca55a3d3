/*
 * Loads a group's profiles from the database and returns them in the order produced by
 * RequestedUpdates.sortResults.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.SagerDatabase

import moe.landaro.nb4a.ui.RequestedUpdates

private suspend fun speedTestRefreshed(groupId: Long): List<ProxyEntity> {
    return RequestedUpdates.sortResults(SagerDatabase.proxyDao.getByGroup(groupId))
}
