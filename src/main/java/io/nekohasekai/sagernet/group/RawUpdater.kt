/*
 * Parsing is stateless and runs in one pass. parseRaw loads the whole YAML document and keeps only
 * the mapping entries of `proxies`. parseProxy checks each entry's server and port, then picks a
 * ShareLinks builder by `type`, and that builder makes the outbound JSON. transport and plugin
 * read the nested option maps for that JSON. ShareLinks.bean turns the JSON and the name into the
 * returned bean. Every field is read through text(), so missing keys become empty strings instead
 * of nulls.
 */
package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.fmt.ShareLinks
import org.json.JSONObject
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/** Reads the `proxies:` list of a Clash YAML profile into the same beans as the share links. */
object RawUpdater {

    /**
     * The socks5, ss, trojan and vmess proxies of [text]; other types are skipped. Null when the
     * text is not a YAML mapping with a `proxies` list. [fileName] is not used.
     */
    @Suppress("UNUSED_PARAMETER")
    fun parseRaw(text: String, fileName: String): List<AbstractBean>? {
        // SafeConstructor builds only plain maps, lists and scalars. Empty text, a top-level list
        // or a scalar fails the cast and returns null. Malformed YAML throws instead, and the
        // exception reaches the caller.
        val root = Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text) as? Map<*, *> ?: return null
        // A missing or non-list `proxies` gives null, while an empty list gives an empty result.
        val proxies = root["proxies"] as? List<*> ?: return null
        // Entries that are not mappings, and entries that parseProxy rejects, are dropped
        // silently; the rest keep their order.
        return proxies.mapNotNull { (it as? Map<*, *>)?.let(::parseProxy) }
    }

    private fun parseProxy(proxy: Map<*, *>): AbstractBean? {
        val name = proxy.text("name")
        val server = proxy.text("server")
        // YAML gives an Integer, so 443 becomes "443" and then 443; a quoted "443" works the same
        // way. A value like 443.0 fails toIntOrNull and the entry is dropped.
        val port = proxy.text("port").toIntOrNull() ?: return null
        // An empty server, or a port such as 0 or 70000, rejects the entry.
        if (server.isEmpty() || port !in 1..65535) return null
        // The match is exact and case-sensitive, so "SS" or "vless" falls to else and the entry is
        // skipped.
        val outbound: JSONObject = when (proxy.text("type")) {
            "socks5" -> ShareLinks.socks(server, port, proxy.text("username"), proxy.text("password"))
            "ss" -> ShareLinks.shadowsocks(server, port, proxy.text("cipher"), proxy.text("password"), plugin(proxy))
            "trojan" -> ShareLinks.trojan(
                server, port, proxy.text("password"),
                ShareLinks.tls(
                    proxy.text("sni").ifEmpty { server },
                    proxy["skip-cert-verify"] == true,
                    (proxy["alpn"] as? List<*>)?.map { it.toString() },
                ),
                transport(proxy),
            )
            "vmess" -> ShareLinks.vmess(
                server, port, proxy.text("uuid"), proxy.text("alterId").toIntOrNull() ?: 0,
                proxy.text("cipher"),
                if (proxy["tls"] == true) ShareLinks.tls(
                    proxy.text("servername").ifEmpty { server },
                    proxy["skip-cert-verify"] == true,
                    (proxy["alpn"] as? List<*>)?.map { it.toString() },
                ) else null,
                transport(proxy),
            )
            else -> return null
        }
        // The name is "" when the entry has no `name`.
        return ShareLinks.bean(outbound, name)
    }

    /**
     * No transport is returned for TCP or for any network other than ws, grpc and h2.
     */
    private fun transport(proxy: Map<*, *>): JSONObject? {
        val network = proxy.text("network")
        // The options key comes from the network: "ws" reads "ws-opts". A missing map becomes
        // empty, so every option read gives "".
        val options = proxy["$network-opts"] as? Map<*, *> ?: emptyMap<Any, Any>()
        // For ws, the host comes from headers.Host. For h2, the host list is joined, so [a.com,
        // b.com] gives "a.com,b.com".
        return when (network) {
            "ws" -> ShareLinks.transport(
                "ws", options.text("path"), (options["headers"] as? Map<*, *>)?.text("Host"), null,
            )
            "grpc" -> ShareLinks.transport("grpc", null, null, options.text("grpc-service-name"))
            "h2" -> ShareLinks.transport(
                "h2", options.text("path"), (options["host"] as? List<*>)?.joinToString(","), null,
            )
            else -> null
        }
    }

    /** The plugin as "name;options", as a ss:// link carries it. */
    private fun plugin(proxy: Map<*, *>): String? {
        // Missing plugin-opts become an empty map, so options like host and path read as "" and
        // are left out.
        val options = proxy["plugin-opts"] as? Map<*, *> ?: emptyMap<Any, Any>()
        // For example, obfs with mode tls and host x.com gives
        // "obfs-local;obfs=tls;obfs-host=x.com". v2ray-plugin with no mode gives mode=websocket.
        // Any other plugin gives null.
        return when (proxy.text("plugin")) {
            "obfs" -> listOfNotNull(
                "obfs-local",
                "obfs=" + options.text("mode"),
                options.text("host").takeIf { it.isNotEmpty() }?.let { "obfs-host=$it" },
            ).joinToString(";")
            "v2ray-plugin" -> listOfNotNull(
                "v2ray-plugin",
                "mode=" + options.text("mode").ifEmpty { "websocket" },
                options.text("host").takeIf { it.isNotEmpty() }?.let { "host=$it" },
                options.text("path").takeIf { it.isNotEmpty() }?.let { "path=$it" },
                if (options["tls"] == true) "tls" else null,
            ).joinToString(";")
            else -> null
        }
    }

    /**
     * A missing key or a null value gives "". Numbers and booleans are turned into text, so true
     * gives "true".
     */
    private fun Map<*, *>.text(key: String): String = this[key]?.toString() ?: ""
}
