package io.nekohasekai.sagernet.bg

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The per-app proxy traffic totals in noBackupFilesDir/proxy-app-traffic.json: a JSON array of
 * {"package", "upload", "download"}, added up across sessions and replaced whole on each write.
 * The core reports no owning app for its connections, so they count under "unknown".
 */
internal class AppTrafficFile(context: Context) {

    private val file = File(context.noBackupFilesDir, "proxy-app-traffic.json")
    private val totals = LinkedHashMap<String, LongArray>()
    private var lastTx = 0L
    private var lastRx = 0L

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

    /** Adds what the session counters [tx] and [rx] grew by since the last call. */
    fun record(tx: Long, rx: Long) {
        val upload = tx - lastTx
        val download = rx - lastRx
        lastTx = tx
        lastRx = rx
        if (upload <= 0L && download <= 0L) return
        val total = totals.getOrPut("unknown") { LongArray(2) }
        total[0] += upload.coerceAtLeast(0L)
        total[1] += download.coerceAtLeast(0L)
        val array = JSONArray()
        for ((name, value) in totals) {
            array.put(JSONObject().put("package", name).put("upload", value[0]).put("download", value[1]))
        }
        val temp = File(file.path + ".tmp")
        temp.writeText(array.toString())
        if (!temp.renameTo(file)) throw java.io.IOException("Cannot write ${file.name}")
    }
}
