/*
 * Deletes one profile and signals success through a shared boolean reference that the caller can
 * check afterwards.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.Logs

import kotlin.jvm.internal.Ref

internal suspend fun performDeleteNodeTask(entity: ProxyEntity, deleted: Ref.BooleanRef) {
    try {
        ProfileManager.deleteProfile(entity.groupId, entity.id)
        // Set only if the delete returned without throwing; on failure the flag keeps its prior
        // value.
        deleted.element = true
    } catch (e: Exception) {
        Logs.w(e)
    }
}
