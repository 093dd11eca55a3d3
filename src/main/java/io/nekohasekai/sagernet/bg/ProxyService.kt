/*
 * Every lifecycle call is checked against DataStore.serviceState.canStop before it runs. A
 * repeated start is dropped while Connecting or Connected, and reload and stop are dropped in any
 * other state. startCore builds the config, opens the tun, starts the core and schedules tick on
 * the same single-thread worker, so a tick never overlaps a start or stop. stopCore cancels that
 * schedule and takes one last tick so the final counters are kept, then flushes the lifetime total
 * and closes the core and the tun. A failed start takes the same cleanup path and ends the
 * service.
 */
package io.nekohasekai.sagernet.bg

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import io.nekohasekai.sagernet.aidl.SpeedDisplayData
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.TAG_TUN
import io.nekohasekai.sagernet.fmt.TUN_DNS
import io.nekohasekai.sagernet.fmt.TUN_MTU
import io.nekohasekai.sagernet.fmt.buildConfig
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ui.ConnectionInspector
import io.nekohasekai.sagernet.ui.LifetimeTraffic
import io.nekohasekai.sagernet.ui.TrafficDashboardView
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import libcore.BoxInstance
import moe.landaro.nb4a.ui.RuleAssetsInstaller
import org.json.JSONArray
import org.json.JSONObject

/**
 * The proxy service: builds the config for the selected node, sets up the tun (where the host
 * gives one), starts the core and, once a second, publishes its traffic. Every start, reload and
 * stop runs in order on one worker thread; [BaseService.changeState] reports each state.
 */
class ProxyService : VpnService() {

    companion object {
        /** The created service, while it exists. */
        @Volatile
        var instance: ProxyService? = null
            /**
             * Set by onCreate and cleared by onDestroy; SagerNet reaches stop and reload through
             * it, and UrlTest reads its box.
             */
            private set
    }

    /**
     * Every lifecycle step, the onDestroy cleanup and every tick run on this one daemon thread in
     * submission order, so tun, stats, traffic and the counters are written only here; box is
     * volatile because UrlTest reads it from other threads.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "proxy-service").apply { isDaemon = true }
    }
    /**
     * Posts dashboard updates from the worker to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** The running core, or null. */
    @Volatile
    var box: BoxInstance? = null
        private set
    /**
     * Null when the config has no tun inbound or the host gives no tun device.
     */
    private var tun: ParcelFileDescriptor? = null
    private var stats: ScheduledFuture<*>? = null
    private var traffic: AppTrafficFile? = null
    /**
     * Time and totals of the previous tick; the next tick's rates are the growth since them.
     */
    private var lastTick = 0L
    private var lastTx = 0L
    private var lastRx = 0L

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        start()
        // The system will not recreate the service on its own after killing it, so it reconnects
        // only on an explicit start.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Called when the VPN permission is taken away, for example by another VPN app; the normal
        // disconnect runs.
        stop()
    }

    override fun onDestroy() {
        // Queued behind any pending step, so a start still in progress finishes before this
        // cleanup; the check skips it when stop already closed everything.
        worker.execute {
            if (box != null || tun != null) {
                stopCore()
                BaseService.changeState(BaseService.State.Stopped)
            }
        }
        // The queued cleanup still runs, but tasks submitted after this are rejected.
        worker.shutdown()
        // Cleared only if it still points here, so a newer service's reference is kept.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Connects, unless already running. */
    fun start() = worker.execute {
        // Dropped while Connecting or Connected, so a second start cannot open a second core.
        if (DataStore.serviceState.canStop) return@execute
        BaseService.changeState(BaseService.State.Connecting)
        startOrStop()
    }

    /** Restarts the core on a newly built config (for example another selected node). */
    fun reload() = worker.execute {
        if (!DataStore.serviceState.canStop) return@execute
        // Connecting is reported before the old core closes, so listeners see the gap until the
        // new one is up.
        BaseService.changeState(BaseService.State.Connecting)
        stopCore()
        startOrStop()
    }

    /** Disconnects and ends the service. */
    fun stop() = worker.execute {
        if (!DataStore.serviceState.canStop) return@execute
        BaseService.changeState(BaseService.State.Stopping)
        stopCore()
        BaseService.changeState(BaseService.State.Stopped)
        // Ends the service only after the core and tun are closed and Stopped is reported.
        stopSelf()
    }

    /**
     * Any exception from startCore, from a missing node to a core that fails to start, unwinds
     * what was opened and ends the service in Stopped.
     */
    private fun startOrStop() {
        try {
            startCore()
            BaseService.changeState(BaseService.State.Connected)
        } catch (e: Exception) {
            Logs.e("Cannot start the proxy", e)
            stopCore()
            BaseService.changeState(BaseService.State.Stopped)
            stopSelf()
        }
    }

    private fun startCore() {
        RuleAssetsInstaller.install(this, filesDir)
        val profile = SagerDatabase.proxyDao.getById(DataStore.selectedProxy)
            ?: throw IllegalStateException("未选择节点")
        val config = buildConfig(profile)
        // openTun parses the same config text that the core receives, so the tun's addresses and
        // app lists match the core's tun inbound.
        tun = openTun(JSONObject(config))
        val core = BoxInstance(config)
        core.start()
        // Set only after start succeeds, so tick and UrlTest never see a core that failed to
        // start.
        box = core
        traffic = AppTrafficFile(this)
        // The rate baseline restarts with each new core, so the first tick measures from this
        // moment.
        lastTick = SystemClock.elapsedRealtime()
        lastTx = 0L
        lastRx = 0L
        // Fixed delay on the single worker: a slow tick, such as a slow /connections request,
        // pushes the next one back rather than queuing ticks, and the measured elapsed time keeps
        // the rates right.
        stats = worker.scheduleWithFixedDelay(::tick, 1L, 1L, TimeUnit.SECONDS)
    }

    private fun stopCore() {
        // No interrupt is needed, because a tick cannot be running here; both run on the worker.
        stats?.cancel(false)
        stats = null
        // One last sample before closing, so growth since the previous tick still reaches the
        // lifetime total and the per-app file.
        if (box != null) tick()
        LifetimeTraffic.flush(this)
        traffic = null
        box?.close()
        box = null
        tun?.close()
        tun = null
    }

    /** One traffic sample: the home header, the lifetime total and the per-app file. */
    private fun tick() {
        // A tick that runs after stopCore finds box null and does nothing.
        val core = box ?: return
        val now = SystemClock.elapsedRealtime()
        val tx = core.uploadTotal
        val rx = core.downloadTotal
        // At least 1 ms, so back-to-back samples cannot divide by zero; e.g. 250000 more bytes
        // over 500 ms gives 250000 * 1000 / 500 = 500000 B/s.
        val elapsed = (now - lastTick).coerceAtLeast(1L)
        val sample = SpeedDisplayData(
            txRateProxy = (tx - lastTx) * 1000L / elapsed,
            rxRateProxy = (rx - lastRx) * 1000L / elapsed,
            txTotal = tx,
            rxTotal = rx,
        )
        lastTick = now
        lastTx = tx
        lastRx = rx
        LifetimeTraffic.record(this, core, sample)
        // A failure to write the per-app file is logged so the dashboard still updates; a failed
        // /connections request gives null, so that growth counts as unknown.
        try {
            traffic?.record(tx, rx) {
                try {
                    ConnectionInspector.request(this, "/connections").optJSONArray("connections")
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            Logs.w(e)
        }
        main.post { TrafficDashboardView.updateHome(sample) }
    }

    /**
     * Sets up the tun from the config's tun inbound (addresses, MTU, per-app lists). Null where
     * the host gives no tun device; the core then runs on its local inbound only.
     */
    private fun openTun(config: JSONObject): ParcelFileDescriptor? {
        // Without an inbounds array or an inbound tagged TAG_TUN, no tun is opened.
        val inbounds = config.optJSONArray("inbounds") ?: return null
        val inbound = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .firstOrNull { it.optString("tag") == TAG_TUN } ?: return null
        return try {
            val builder = Builder()
                .setSession(applicationInfo.loadLabel(packageManager).toString())
                .setMtu(inbound.optInt("mtu", TUN_MTU))
                .addDnsServer(TUN_DNS)
            for (address in strings(inbound.optJSONArray("address"))) {
                val ip = address.substringBefore('/')
                builder.addAddress(ip, address.substringAfter('/').toInt())
                if (ip.contains(':')) builder.addRoute("::", 0) else builder.addRoute("0.0.0.0", 0)
            }
            for (name in strings(inbound.optJSONArray("include_package"))) {
                // An app that is not installed is logged and skipped rather than failing the whole
                // tun.
                try {
                    builder.addAllowedApplication(name)
                } catch (e: PackageManager.NameNotFoundException) {
                    Logs.w(e)
                }
            }
            for (name in strings(inbound.optJSONArray("exclude_package"))) {
                try {
                    builder.addDisallowedApplication(name)
                } catch (e: PackageManager.NameNotFoundException) {
                    Logs.w(e)
                }
            }
            // Returns null when the app has no VPN permission.
            builder.establish()
        } catch (e: Throwable) {
            // A host without a tun device (a plain JVM) fails here in its own ways, errors included.
            Logs.w(e)
            null
        }
    }

    /**
     * A missing array counts as empty.
     */
    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }
}
