package io.nekohasekai.sagernet.bg.test

import io.nekohasekai.sagernet.bg.ProxyService
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.fmt.buildTestConfig
import java.net.InetAddress
import java.net.ServerSocket
import libcore.BoxInstance
import libcore.Libcore

/** Latency test of a node: one HTTP request to the test URL through the node. */
class UrlTest {

    /** DataStore's "connectionTestURL" setting, else this URL. */
    val link: String = DataStore.configurationStore.getString("connectionTestURL", null)
        ?.trim()?.ifEmpty { null } ?: "http://cp.cloudflare.com/"
    val timeout = 5000

    /**
     * Tests [profile] through the running core when it is the connected node, else through a
     * temporary core on a free loopback port. Returns the latency in ms; throws on failure.
     */
    fun doTest(profile: ProxyEntity): Int {
        val running = ProxyService.instance?.box
        if (running != null && DataStore.serviceState.connected && profile.id == DataStore.selectedProxy) {
            return Libcore.urlTest(running, link, timeout)
        }
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val instance = BoxInstance(buildTestConfig(profile, port))
        try {
            instance.start()
            return Libcore.urlTest(instance, link, timeout)
        } finally {
            instance.close()
        }
    }
}
