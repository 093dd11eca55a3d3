/*
 * Suspends on the fragment's own group loading and passes its pair through unchanged.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup

internal suspend fun reloadLoaded(fragment: JJHomeFragment): Pair<ProxyGroup?, List<ProxyEntity>> {
    return fragment.loadGroupData()
}
