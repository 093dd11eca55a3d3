package moe.landaro.nb4a.proxy.config

import io.nekohasekai.sagernet.fmt.AbstractBean
import org.json.JSONObject

/**
 * A node given as a core outbound JSON object ([config], with [type] 1). [serverAddress],
 * [serverPort] and [password] are taken from that JSON the first time the bean is initialized
 * with a config, and put back into it by [toOutbound], so they can be edited.
 */
class ConfigBean : AbstractBean() {

    @JvmField
    var type: Int = 0

    @JvmField
    var config: String = ""

    /** The outbound's "password" (empty when it has none). */
    @JvmField
    var password: String = ""

    override fun initializeDefaultValues() {
        super.initializeDefaultValues()
        if (serverAddress.isNotBlank() || config.isBlank()) return
        val json = JSONObject(config)
        serverAddress = json.optString("server")
        serverPort = json.optInt("server_port")
        password = json.optString("password")
    }

    override fun toOutbound(): JSONObject {
        val json = JSONObject(config)
        json.remove("tag")
        if (serverAddress.isNotBlank()) {
            json.put("server", serverAddress)
            json.put("server_port", serverPort)
            if (json.has("password")) json.put("password", password)
        }
        return json
    }

    override fun serialize(json: JSONObject) {
        super.serialize(json)
        json.put("type", type)
        json.put("config", config)
        json.put("password", password)
    }

    override fun deserialize(json: JSONObject) {
        super.deserialize(json)
        type = json.optInt("type")
        config = json.optString("config")
        password = json.optString("password")
    }
}
