package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.test.UrlTest
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.getReadableMessage
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class ConfigurationFragment {

    /** One group latency test: how many nodes it tests, and the nodes tested so far. */
    class TestDialog {
        @Volatile
        var proxyN = 0
        val results: MutableList<ProxyEntity> = Collections.synchronizedList(ArrayList())
    }
}

/** Tests nodes from the shared queue until it is empty or the test is cancelled. */
fun CoroutineScope.urlTestWorker(profiles: ConcurrentLinkedQueue<ProxyEntity>, test: ConfigurationFragment.TestDialog) {
    val urlTest = UrlTest()
    while (isActive) {
        val profile = profiles.poll() ?: break
        try {
            profile.ping = urlTest.doTest(profile)
            profile.status = 1
            profile.error = null
        } catch (e: Exception) {
            profile.status = 3
            profile.error = e.getReadableMessage()
        }
        test.results.add(profile)
    }
}

/** Stores the results of the finished (or cancelled) test. */
suspend fun urlTestFinish(test: ConfigurationFragment.TestDialog) {
    ProfileManager.updateProfile(test.results.toList())
}
