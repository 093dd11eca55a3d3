package io.nekohasekai.sagernet

import android.app.Application
import android.content.Intent
import io.nekohasekai.sagernet.bg.ProxyService

class SagerNet : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        @JvmStatic
        lateinit var application: SagerNet

        /** Starts the proxy service, which connects through the selected node (VPN permission granted). */
        fun startService() {
            application.startService(Intent(application, ProxyService::class.java))
        }

        /** Disconnects and ends the proxy service. */
        fun stopService() {
            ProxyService.instance?.stop()
        }

        /** Restarts the running core on a newly built config; does nothing while stopped. */
        fun reloadService() {
            ProxyService.instance?.reload()
        }
    }
}
