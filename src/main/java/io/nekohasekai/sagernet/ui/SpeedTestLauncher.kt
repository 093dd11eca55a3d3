/*
 * Runs URL tests over a list of profiles with 16 coroutines on the IO dispatcher, all draining one
 * shared queue, then saves all the profiles once every worker has finished.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.UrlTest
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.speedTestLauncher(
    profiles: List<ProxyEntity>,
    fragment: JJHomeFragment,
) {
    val queue = ConcurrentLinkedQueue(profiles)
    val urlTest = UrlTest()
    // 16 parallel workers share one queue and one UrlTest
    val workers = (0 until 16).map {
        launch(Dispatchers.IO) {
            speedTestWorker(queue, fragment, urlTest)
        }
    }

    // Saving only after every join means results from the slowest worker are still written.
    workers.forEach { it.join() }
    ProfileManager.updateProfile(profiles)
}
