/*
 * Takes profiles off a shared queue one at a time and tests each. Status is set to 0 before the
 * test, then to 1 with a ping on success or to 3 with a readable error on failure.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.UrlTest
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.getReadableMessage

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.speedTestWorker(
    queue: ConcurrentLinkedQueue<ProxyEntity>,
    fragment: JJHomeFragment,
    urlTest: UrlTest,
) {
    // Stops when the scope is cancelled, when the fragment's shared cancel flag is set, or when
    // the queue is empty.
    while (isActive && !JJHomeFragment.testCancelled) {
        val profile = queue.poll() ?: break
        profile.status = 0
        fragment.notifyRowChanged(profile)
        try {
            profile.ping = urlTest.doTest(profile)
            profile.status = 1
        } catch (e: Exception) {
            profile.status = 3
            profile.error = e.getReadableMessage()
        }
        fragment.notifyRowChanged(profile)
    }
}
