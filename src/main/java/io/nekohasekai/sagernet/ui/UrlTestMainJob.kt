/*
 * Runs a URL test over every profile in a group. It loads the profiles into a shared concurrent
 * queue and launches DataStore.connectionTestConcurrent IO workers that read from it. It waits for
 * every job in testJobs, then calls urlTestFinish on the main dispatcher.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.runOnMainDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

suspend fun CoroutineScope.urlTestMainJob(
    group: ProxyGroup,
    test: ConfigurationFragment.TestDialog,
    testJobs: MutableList<Job>
) {
    val profiles = ConcurrentLinkedQueue(SagerDatabase.proxyDao.getByGroup(group.id))
    // proxyN is taken from the queue size before any worker starts.
    test.proxyN = profiles.size
    repeat(DataStore.connectionTestConcurrent) {
        testJobs.add(launch(Dispatchers.IO) {
            urlTestWorker(profiles, test)
        })
    }
    testJobs.joinAll()
    runOnMainDispatcher { urlTestFinish(test) }
}
