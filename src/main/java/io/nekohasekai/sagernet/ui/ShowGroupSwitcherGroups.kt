/*
 * Reads every stored group straight from the group table, with no error handling.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase

private suspend fun showGroupSwitcherGroups(): List<ProxyGroup> = SagerDatabase.groupDao.allGroups()
