/*
 * Converts between share-link strings and core outbound JSON objects. parse picks a reader by
 * scheme; the socks, ss and trojan readers cut the link with split, and the vmess reader decodes a
 * base64 JSON payload. Each reader builds its outbound from the builder functions, with tls and
 * transport feeding trojan and vmess, and wraps it through bean. toLink writes the reverse form
 * per type, using transportQuery, encode and base64Url, in shapes the readers accept back.
 */
package io.nekohasekai.sagernet.fmt

import android.util.Base64
import java.net.URLDecoder
import java.net.URLEncoder
import moe.landaro.nb4a.proxy.config.ConfigBean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The share links a subscription usually carries (socks, ss, trojan, vmess), read into a
 * [ConfigBean] holding the core outbound object, and the links written back from such an object
 * (also for the nowhere and mieru outbounds that NowhereImport reads).
 */
internal object ShareLinks {

    // ---- outbound objects ----

    fun bean(outbound: JSONObject, name: String): ConfigBean = ConfigBean().apply {
        type = 1
        // The outbound is kept as its serialized JSON text; initializeDefaultValues runs after
        // type, config and name are set.
        config = outbound.toString()
        this.name = name
        initializeDefaultValues()
    }

    /**
     * The version is always "5"; null or empty credentials leave their keys out, so a link without
     * user info gives an unauthenticated outbound.
     */
    fun socks(server: String, port: Int, username: String?, password: String?): JSONObject =
        JSONObject().put("type", "socks").put("server", server).put("server_port", port).put("version", "5").apply {
            if (!username.isNullOrEmpty()) put("username", username)
            if (!password.isNullOrEmpty()) put("password", password)
        }

    /** [plugin] is "name;options" as in SIP002, e.g. "obfs-local;obfs=http;obfs-host=a.com". */
    fun shadowsocks(server: String, port: Int, method: String, password: String, plugin: String?): JSONObject =
        JSONObject().put("type", "shadowsocks").put("server", server).put("server_port", port)
            .put("method", method).put("password", password).apply {
                // Example: "obfs-local;obfs=http" gives plugin "obfs-local" and plugin_opts
                // "obfs=http"; with no ';' only plugin is set, and a blank value sets neither.
                if (!plugin.isNullOrBlank()) {
                    put("plugin", plugin.substringBefore(';'))
                    if (plugin.contains(';')) put("plugin_opts", plugin.substringAfter(';'))
                }
            }

    fun tls(serverName: String?, insecure: Boolean, alpn: List<String>?): JSONObject =
        JSONObject().put("enabled", true).apply {
            if (!serverName.isNullOrEmpty()) put("server_name", serverName)
            if (insecure) put("insecure", true)
            // Entries are trimmed and empty ones dropped, so "h2, ,http/1.1" gives
            // ["h2","http/1.1"]; if none remain, alpn is omitted.
            val protocols = alpn?.map { it.trim() }?.filter { it.isNotEmpty() }
            if (!protocols.isNullOrEmpty()) put("alpn", JSONArray(protocols))
        }

    /** ws, grpc or h2/http; null for plain tcp and anything else. */
    fun transport(network: String?, path: String?, host: String?, serviceName: String?): JSONObject? =
        when (network) {
            "ws" -> JSONObject().put("type", "ws").apply {
                // ws keeps the path and sends host as a Host header; the grpc branch takes
                // serviceName, else path, else an empty string.
                if (!path.isNullOrEmpty()) put("path", path)
                if (!host.isNullOrEmpty()) put("headers", JSONObject().put("Host", host))
            }
            "grpc" -> JSONObject().put("type", "grpc")
                .put("service_name", if (!serviceName.isNullOrEmpty()) serviceName else path ?: "")
            "h2", "http" -> JSONObject().put("type", "http").apply {
                // "a.com, b.com" gives ["a.com","b.com"]; a trailing comma leaves an empty string
                // entry.
                if (!host.isNullOrEmpty()) put("host", JSONArray(host.split(',').map { it.trim() }))
                if (!path.isNullOrEmpty()) put("path", path)
            }
            else -> null
        }

    fun trojan(server: String, port: Int, password: String, tls: JSONObject?, transport: JSONObject?): JSONObject =
        JSONObject().put("type", "trojan").put("server", server).put("server_port", port)
            .put("password", password).apply {
                if (tls != null) put("tls", tls)
                if (transport != null) put("transport", transport)
            }

    /**
     * A null or empty security becomes "auto"; tls and transport are attached only when non-null.
     */
    fun vmess(
        server: String, port: Int, uuid: String, alterId: Int, security: String?,
        tls: JSONObject?, transport: JSONObject?,
    ): JSONObject =
        JSONObject().put("type", "vmess").put("server", server).put("server_port", port)
            .put("uuid", uuid).put("security", if (security.isNullOrEmpty()) "auto" else security)
            .put("alter_id", alterId).apply {
                if (tls != null) put("tls", tls)
                if (transport != null) put("transport", transport)
            }

    // ---- reading links ----

    /** A bean for a socks, ss, trojan or vmess link; null for other or broken links. */
    fun parse(link: String): AbstractBean? = try {
        when (link.substringBefore("://").lowercase()) {
            "socks", "socks5" -> parseSocks(link)
            "ss" -> parseShadowsocks(link)
            "trojan" -> parseTrojan(link)
            "vmess" -> parseVmess(link)
            else -> null
        }
    } catch (e: Exception) {
        // Any exception a reader throws, such as from malformed vmess JSON, becomes null, so a
        // broken link yields no bean instead of failing the caller.
        null
    }

    /**
     * userInfo is still raw percent-encoded text, host has its IPv6 brackets removed, and query
     * entries and name are already decoded.
     */
    private class Parts(
        val userInfo: String?,
        val host: String,
        val port: Int,
        val query: Map<String, String>,
        val name: String?,
    )

    private fun split(link: String): Parts? {
        val hash = link.indexOf('#')
        val body = if (hash >= 0) link.substring(0, hash) else link
        val name = if (hash >= 0) decode(link.substring(hash + 1)) else null
        var rest = body.substringAfter("://")
        val query = LinkedHashMap<String, String>()
        val mark = rest.indexOf('?')
        if (mark >= 0) {
            for (entry in rest.substring(mark + 1).split('&')) {
                if (entry.isEmpty()) continue
                val pair = entry.split('=', limit = 2)
                val key = decode(pair[0])
                // The first occurrence of a repeated key wins; a key without '=' maps to an empty
                // string.
                if (!query.containsKey(key)) query[key] = decode(pair.getOrElse(1) { "" })
            }
            rest = rest.substring(0, mark)
        }
        /**
         * The last '@' is used, so "a@b@h:1" gives userInfo "a@b".
         */
        val at = rest.lastIndexOf('@')
        val userInfo = if (at >= 0) rest.substring(0, at) else null
        var hostPort = rest.substring(at + 1)
        val slash = hostPort.indexOf('/')
        if (slash >= 0) hostPort = hostPort.substring(0, slash)
        val host: String
        val portText: String
        if (hostPort.startsWith("[")) {
            val close = hostPort.indexOf(']')
            // A bracketed host needs its ']'; "[::1]" with no port leaves empty port text, which
            // fails the number check below.
            if (close < 0) return null
            host = hostPort.substring(1, close)
            portText = hostPort.substring(close + 1).removePrefix(":")
        } else {
            // Unbracketed text splits at the last ':', so the segment after the final colon is
            // always the port.
            val colon = hostPort.lastIndexOf(':')
            if (colon < 0) return null
            host = hostPort.substring(0, colon)
            portText = hostPort.substring(colon + 1)
        }
        val port = portText.toIntOrNull() ?: return null
        if (host.isEmpty() || port !in 1..65535) return null
        return Parts(userInfo, host, port, query, name)
    }

    /** "user:password", percent-encoded or as base64; the pair split at the first ':'. */
    private fun credentials(raw: String): Pair<String, String> {
        // Example: "aes-256-gcm:p%40ss" splits at the first ':' into "aes-256-gcm" and "p@ss";
        // text without ':' is percent-decoded, then base64-decoded when possible, and a result
        // without ':' gives an empty second part.
        if (raw.contains(':')) return decode(raw.substringBefore(':')) to decode(raw.substringAfter(':'))
        val plain = decodeBase64(decode(raw)) ?: decode(raw)
        return plain.substringBefore(':') to if (plain.contains(':')) plain.substringAfter(':') else ""
    }

    private fun parseSocks(link: String): AbstractBean? {
        val parts = split(link) ?: return null
        val (user, password) = parts.userInfo?.let { credentials(it) } ?: ("" to "")
        return bean(socks(parts.host, parts.port, user, password), parts.name ?: "")
    }

    private fun parseShadowsocks(link: String): AbstractBean? {
        val hash = link.indexOf('#')
        val body = if (hash >= 0) link.substring(0, hash) else link
        val authority = body.substringAfter("://").substringBefore('?')
        if (!authority.contains('@')) {
            // The legacy form: base64 of "method:password@host:port".
            val plain = decodeBase64(decode(authority.removeSuffix("/"))) ?: return null
            if (!plain.contains('@')) return null
            // rest is the query after the base64 block, or empty, and is carried into the rebuilt
            // link with the fragment.
            val rest = body.substringAfter("://").substring(authority.length)
            val fragment = if (hash >= 0) link.substring(hash) else ""
            // The decoded text is split at its last '@' and the credentials re-sent as URL-safe
            // base64, so the recursive call finds an '@' and takes the branch below.
            return parseShadowsocks(
                "ss://" + base64Url(plain.substringBeforeLast('@')) + "@" + plain.substringAfterLast('@') + rest + fragment,
            )
        }
        val parts = split(link) ?: return null
        val (method, password) = credentials(parts.userInfo ?: return null)
        // A missing user info or empty method rejects the link; an empty password is allowed.
        if (method.isEmpty()) return null
        return bean(shadowsocks(parts.host, parts.port, method, password, parts.query["plugin"]), parts.name ?: "")
    }

    private fun parseTrojan(link: String): AbstractBean? {
        val parts = split(link) ?: return null
        // Here the whole user info is the password, percent-decoded; an empty one rejects the
        // link.
        val password = decode(parts.userInfo ?: return null)
        if (password.isEmpty()) return null
        val query = parts.query
        // TLS is on unless security is "none"; the server name falls back from sni to peer to
        // host, and allowInsecure counts for "1" or "true" in any case.
        val tls = if (query["security"] == "none") null else tls(
            query["sni"] ?: query["peer"] ?: parts.host,
            query["allowInsecure"].let { it == "1" || it.equals("true", true) },
            query["alpn"]?.split(','),
        )
        val transport = transport(query["type"], query["path"], query["host"], query["serviceName"])
        return bean(trojan(parts.host, parts.port, password, tls, transport), parts.name ?: "")
    }

    private fun parseVmess(link: String): AbstractBean? {
        val payload = link.substringAfter("://").substringBefore('#')
        // A payload that is not base64 returns null; decoded text that is not JSON throws, and
        // parse turns that into null.
        val json = JSONObject(decodeBase64(payload) ?: return null)
        val server = json.optString("add")
        val port = json.optInt("port")
        val uuid = json.optString("id")
        // optInt also accepts a port written as a numeric string such as "443"; a missing server
        // or id, or a port outside 1..65535, rejects the link.
        if (server.isEmpty() || port !in 1..65535 || uuid.isEmpty()) return null
        val host = json.optString("host")
        val path = json.optString("path")
        // TLS is set only when tls is exactly "tls", never insecure, with the server name from
        // sni, else host, else the server address.
        val tls = if (json.optString("tls") == "tls") tls(
            json.optString("sni").ifEmpty { host.ifEmpty { server } },
            false,
            json.optString("alpn").takeIf { it.isNotEmpty() }?.split(','),
        ) else null
        // path serves as both path and service name, so a grpc link takes its service name from
        // path; a missing aid becomes 0.
        val outbound = vmess(
            server, port, uuid, json.optInt("aid"), json.optString("scy"),
            tls, transport(json.optString("net"), path, host, path),
        )
        val name = json.optString("ps").ifEmpty {
            if (link.contains('#')) decode(link.substringAfter('#')) else ""
        }
        return bean(outbound, name)
    }

    // ---- writing links ----

    /** The share link of an outbound object, or "" for a type without one. */
    fun toLink(outbound: JSONObject, name: String): String {
        val server = outbound.optString("server")
        val port = outbound.optInt("server_port")
        // An IPv6 server gets brackets: "::1" with port 443 gives "[::1]:443"; a missing
        // server_port is written as 0.
        val address = (if (server.contains(':') && !server.startsWith("[")) "[$server]" else server) + ":" + port
        val fragment = if (name.isEmpty()) "" else "#" + encode(name)
        return when (outbound.optString("type")) {
            "socks" -> {
                val user = outbound.optString("username")
                val password = outbound.optString("password")
                // Credentials go as URL-safe base64 of "user:password", which credentials reads
                // back because that text has no ':'; when both are empty the '@' part is left out.
                val auth = if (user.isEmpty() && password.isEmpty()) "" else base64Url("$user:$password") + "@"
                "socks://$auth$address$fragment"
            }
            "shadowsocks" -> {
                val plugin = outbound.optString("plugin")
                val options = outbound.optString("plugin_opts")
                // Plugin and options are joined as "name;options" and encoded under the plugin key
                // that parseShadowsocks reads.
                val pluginQuery = if (plugin.isEmpty()) "" else
                    "/?plugin=" + encode(if (options.isEmpty()) plugin else "$plugin;$options")
                "ss://" + base64Url(outbound.optString("method") + ":" + outbound.optString("password")) +
                    "@" + address + pluginQuery + fragment
            }
            "trojan" -> {
                val query = ArrayList<String>()
                val tls = outbound.optJSONObject("tls")
                // security=none is written explicitly because parseTrojan treats a link without it
                // as TLS.
                if (tls == null || !tls.optBoolean("enabled")) {
                    query.add("security=none")
                } else {
                    query.add("security=tls")
                    tls.optString("server_name").takeIf { it.isNotEmpty() }?.let { query.add("sni=" + encode(it)) }
                    if (tls.optBoolean("insecure")) query.add("allowInsecure=1")
                    joined(tls.optJSONArray("alpn"))?.let { query.add("alpn=" + encode(it)) }
                }
                transportQuery(outbound.optJSONObject("transport"), query)
                "trojan://" + encode(outbound.optString("password")) + "@" + address + "?" + query.joinToString("&") + fragment
            }
            "vmess" -> {
                // TLS counts only when enabled is true; port and aid are written as strings.
                val tls = outbound.optJSONObject("tls")?.takeIf { it.optBoolean("enabled") }
                val transport = outbound.optJSONObject("transport")
                val json = JSONObject().put("v", "2").put("ps", name).put("add", server)
                    .put("port", port.toString()).put("id", outbound.optString("uuid"))
                    .put("aid", outbound.optInt("alter_id").toString())
                    .put("scy", outbound.optString("security", "auto")).put("type", "none")
                    .put("tls", if (tls != null) "tls" else "")
                // http is written as net "h2" and grpc's service name goes into path, matching how
                // parseVmess reads them back; anything else becomes tcp.
                when (transport?.optString("type")) {
                    "ws" -> json.put("net", "ws").put("path", transport.optString("path"))
                        .put("host", transport.optJSONObject("headers")?.optString("Host") ?: "")
                    "grpc" -> json.put("net", "grpc").put("path", transport.optString("service_name"))
                    "http" -> json.put("net", "h2").put("path", transport.optString("path"))
                        .put("host", joined(transport.optJSONArray("host")) ?: "")
                    else -> json.put("net", "tcp")
                }
                if (tls != null) {
                    json.put("sni", tls.optString("server_name"))
                    joined(tls.optJSONArray("alpn"))?.let { json.put("alpn", it) }
                }
                "vmess://" + Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
            }
            "nowhere" -> "nowhere://" + outbound.optString("password") + "@" + address +
                "?net=" + outbound.optString("net", "tcp") + "&morph=" + (if (outbound.optBoolean("morph", true)) "1" else "0") + fragment
            "mieru" -> {
                val query = ArrayList<String>()
                // protocol defaults to "TCP" and mtu to 1400 when absent; multiplexing and
                // handshake are added only when non-empty.
                query.add("protocol=" + encode(outbound.optString("protocol", "TCP")))
                query.add("mtu=" + outbound.optInt("mtu", 1400))
                outbound.optString("multiplexing").takeIf { it.isNotEmpty() }?.let { query.add("multiplexing=" + encode(it)) }
                outbound.optString("handshake_mode").takeIf { it.isNotEmpty() }?.let { query.add("handshake=" + encode(it)) }
                "mieru://" + encode(outbound.optString("username")) + ":" + encode(outbound.optString("password")) +
                    "@" + address + "?" + query.joinToString("&") + fragment
            }
            else -> ""
        }
    }

    /**
     * Adds the type, path, host and serviceName keys parseTrojan reads; no transport or an unknown
     * type adds nothing, which reads back as plain tcp.
     */
    private fun transportQuery(transport: JSONObject?, query: MutableList<String>) {
        when (transport?.optString("type")) {
            "ws" -> {
                query.add("type=ws")
                transport.optString("path").takeIf { it.isNotEmpty() }?.let { query.add("path=" + encode(it)) }
                transport.optJSONObject("headers")?.optString("Host")?.takeIf { it.isNotEmpty() }
                    ?.let { query.add("host=" + encode(it)) }
            }
            "grpc" -> {
                query.add("type=grpc")
                query.add("serviceName=" + encode(transport.optString("service_name")))
            }
            "http" -> {
                query.add("type=http")
                transport.optString("path").takeIf { it.isNotEmpty() }?.let { query.add("path=" + encode(it)) }
                joined(transport.optJSONArray("host"))?.let { query.add("host=" + encode(it)) }
            }
        }
    }

    /**
     * Unknown types get a capitalized first character, e.g. "hysteria2" gives "Hysteria2"; an
     * empty type shows as "Config".
     */
    fun typeName(type: String): String = when (type) {
        "socks" -> "SOCKS5"
        "shadowsocks" -> "Shadowsocks"
        "trojan" -> "Trojan"
        "vmess" -> "VMess"
        "nowhere" -> "Nowhere"
        "mieru" -> "Mieru"
        "" -> "Config"
        else -> type.replaceFirstChar { it.uppercase() }
    }

    // ---- text helpers ----

    private fun joined(array: JSONArray?): String? {
        // Null for a missing or empty array, so callers skip the key rather than write an empty
        // value.
        if (array == null || array.length() == 0) return null
        return (0 until array.length()).joinToString(",") { array.optString(it) }
    }

    /** Percent-decoding that keeps '+' (links write spaces as %20). */
    fun decode(text: String): String = try {
        // '+' is escaped first so a literal '+' survives, as in base64 text; a malformed escape
        // such as "%zz" returns the text unchanged.
        URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")
    } catch (e: Exception) {
        text
    }

    /**
     * URLEncoder writes spaces as '+', which decode keeps, so they become %20 to read back as
     * spaces.
     */
    fun encode(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    private fun base64Url(text: String): String =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Standard or URL-safe base64, padded or not, with any whitespace; null when it is not base64. */
    fun decodeBase64(text: String): String? {
        // URL-safe '-' and '_' are mapped to '+' and '/' so both alphabets decode alike.
        var clean = text.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/')
        // Any character outside ASCII letters, digits, '+', '/' and '=' means plain text, letting
        // callers such as credentials fall back to the undecoded value.
        if (clean.isEmpty() || clean.any { !(it.isLetterOrDigit() && it.code < 128) && it != '+' && it != '/' && it != '=' }) {
            return null
        }
        clean = clean.trimEnd('=')
        // Padding is recomputed after trimming: 6 characters get "==", 8 get none.
        clean += "=".repeat((4 - clean.length % 4) % 4)
        return try {
            String(Base64.decode(clean, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
