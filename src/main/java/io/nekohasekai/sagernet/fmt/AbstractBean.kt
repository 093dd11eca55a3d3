package io.nekohasekai.sagernet.fmt

import org.json.JSONObject

/**
 * A node's settings. The public fields are edited by name from the node menu. [toOutbound] gives
 * the core (sing-box style) outbound object without a tag; the config builder sets the tag.
 */
abstract class AbstractBean {

    @JvmField
    var name: String = ""

    @JvmField
    var serverAddress: String = ""

    @JvmField
    var serverPort: Int = 0

    /** Fills fields that are still unset; called again whenever a node stores its bean. */
    open fun initializeDefaultValues() {}

    abstract fun toOutbound(): JSONObject

    fun displayName(): String = name.ifBlank { "$serverAddress:$serverPort" }

    /** A short protocol name for the node list. */
    open fun displayType(): String = ShareLinks.typeName(toOutbound().optString("type"))

    /** A share link that imports back to the same node; "" when the type has no link form. */
    open fun toStdLink(): String = ShareLinks.toLink(toOutbound(), name)

    /** Writes the fields into the stored JSON form. */
    open fun serialize(json: JSONObject) {
        json.put("name", name)
        json.put("serverAddress", serverAddress)
        json.put("serverPort", serverPort)
    }

    open fun deserialize(json: JSONObject) {
        name = json.optString("name")
        serverAddress = json.optString("serverAddress")
        serverPort = json.optInt("serverPort")
    }
}
