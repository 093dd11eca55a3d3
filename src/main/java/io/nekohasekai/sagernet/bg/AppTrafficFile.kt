package io.nekohasekai.sagernet.bg

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The per-app proxy traffic totals in noBackupFilesDir/proxy-app-traffic.json: a JSON array of
 * {"package", "upload", "download"}, added up across sessions and replaced whole on each write.
 * Each connection's growth counts under the app that the core names for it (the first word of
 * its processPath); what no named connection accounts for counts under "unknown".
 */
internal class AppTrafficFile(context: Context) {

    private val file = File(context.noBackupFilesDir, "proxy-app-traffic.json")
    private val totals = LinkedHashMap<String, LongArray>()
    private var lastTx = 0L
    private var lastRx = 0L
    /** The upload and download of each named connection at the last call, by connection id. */
    private var lastConnections = HashMap<String, LongArray>()

    init {
        try {
            if (file.isFile) {
                val array = JSONArray(file.readText())
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val total = totals.getOrPut(item.optString("package", "unknown")) { LongArray(2) }
                    total[0] += item.optLong("upload")
                    total[1] += item.optLong("download")
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Adds what the session counters [tx] and [rx] grew by since the last call, split by the
     * controller's /connections that [connections] reads (null when it could not be read). It is
     * read only when the counters grew.
     */
    fun record(tx: Long, rx: Long, connections: () -> JSONArray?) {
        var upload = tx - lastTx
        var download = rx - lastRx
        lastTx = tx
        lastRx = rx
        if (upload <= 0L && download <= 0L) return
        val list = connections() ?: JSONArray()
        val seen = HashMap<String, LongArray>()
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            val app = item.optJSONObject("metadata")?.optString("processPath").orEmpty().split(" ", limit = 2)[0]
            if (app.isEmpty()) continue
            val id = item.optString("id")
            val now = longArrayOf(item.optLong("upload"), item.optLong("download"))
            val before = lastConnections[id] ?: LongArray(2)
            seen[id] = now
            val grownUp = now[0] - before[0]
            val grownDown = now[1] - before[1]
            add(app, grownUp, grownDown)
            upload -= grownUp
            download -= grownDown
        }
        lastConnections = seen
        add("unknown", upload, download)
        val array = JSONArray()
        for ((name, value) in totals) {
            array.put(JSONObject().put("package", name).put("upload", value[0]).put("download", value[1]))
        }
        val temp = File(file.path + ".tmp")
        temp.writeText(array.toString())
        if (!temp.renameTo(file)) throw java.io.IOException("Cannot write ${file.name}")
    }

    /** Adds the growth of one app, where it has any. */
    private fun add(app: String, upload: Long, download: Long) {
        if (upload <= 0L && download <= 0L) return
        val total = totals.getOrPut(app) { LongArray(2) }
        total[0] += upload.coerceAtLeast(0L)
        total[1] += download.coerceAtLeast(0L)
    }
}
