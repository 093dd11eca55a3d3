package io.nekohasekai.sagernet.fmt

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ui.AiRoutingPriority
import io.nekohasekai.sagernet.ui.BuiltinDomainRouting
import io.nekohasekai.sagernet.ui.ConnectionInspector
import io.nekohasekai.sagernet.ui.DnsIpRouting
import io.nekohasekai.sagernet.ui.NativeCoreConfig
import io.nekohasekai.sagernet.ui.SubscriptionDns
import moe.landaro.nb4a.ui.NetworkCompatibility
import moe.landaro.nb4a.ui.RequestedUpdates
import org.json.JSONArray
import org.json.JSONObject

const val TAG_PROXY = "proxy"
const val TAG_DIRECT = "direct"
const val TAG_BYPASS = "bypass"
const val TAG_MIXED = "mixed-in"
const val TAG_TUN = "tun-in"
const val TAG_DNS_REMOTE = "dns-remote"
const val TAG_DNS_DIRECT = "dns-direct"
const val TAG_DNS_FAKE = "dns-fake"

/** Address of the tun interface; the service gives the same ones to VpnService.Builder. */
const val TUN_ADDRESS4 = "172.19.0.1/28"
const val TUN_ADDRESS6 = "fdfe:dcba:9876::1/126"
const val TUN_DNS = "172.19.0.2"
const val TUN_MTU = 9000

/** The clash_api controller address used when the API is switched on in the settings. */
const val CLASH_API_ADDRESS = "127.0.0.1:9090"

private const val DEFAULT_REMOTE_DNS = "https://dns.google/dns-query"
private const val DEFAULT_DIRECT_DNS = "https://223.5.5.5/dns-query"

/**
 * The config the service starts the core with, for [profile] (the selected node): the base
 * config, then the runtime steps in order: global settings and the group's own DNS
 * (SubscriptionDns.apply, fixResolves), the built-in domains, the provider/China route rewrite
 * (RequestedUpdates.routeDomain), AI/Telegram/X routing (AiRoutingPriority, last of the rule
 * inserts, so its rules stay first), the conversion to the core's current schema (NativeCoreConfig.applyRoot), the DNS pin, and the published connection
 * controller (ConnectionInspector.publishRuntime).
 */
fun buildConfig(profile: ProxyEntity): String {
    var config = buildBaseConfig(profile)
    config = SubscriptionDns.apply(config, profile)
    config = SubscriptionDns.fixResolves(config)
    config = BuiltinDomainRouting.applyRuntime(config)
    config = RequestedUpdates.routeDomain(config)
    config = AiRoutingPriority.applyRuntime(config)
    val root = JSONObject(config)
    NativeCoreConfig.applyRoot(root)
    config = NativeCoreConfig.applyDnsPin(root.toString(), true)
    return ConnectionInspector.publishRuntime(config)
}

/** A config with only [profile]'s outbound behind a mixed inbound on 127.0.0.1:[port], for latency tests. */
fun buildTestConfig(profile: ProxyEntity, port: Int): String {
    val root = JSONObject()
        .put("log", JSONObject().put("level", "warn"))
        .put("inbounds", JSONArray().put(mixedInbound(port)))
        .put("outbounds", JSONArray()
            .put(profile.requireBean().toOutbound().put("tag", TAG_PROXY))
            .put(JSONObject().put("type", "direct").put("tag", TAG_DIRECT)))
        .put("route", JSONObject().put("final", TAG_PROXY))
    NativeCoreConfig.applyRoot(root)
    return root.toString()
}

/**
 * The IPv6 mode (0 off, 1 prefer IPv4, 2 prefer IPv6, 3 IPv6 only): IPv6 with IPv4 preferred,
 * turned off by NetworkCompatibility where no network has IPv6.
 */
fun ipv6Mode(): Int = NetworkCompatibility.ipv6Mode(1)

private fun strategy(ipv6Mode: Int) = when (ipv6Mode) {
    0 -> "ipv4_only"
    2 -> "prefer_ipv6"
    3 -> "ipv6_only"
    else -> "prefer_ipv4"
}

private fun mixedInbound(port: Int) = JSONObject()
    .put("type", "mixed")
    .put("tag", TAG_MIXED)
    .put("listen", "127.0.0.1")
    .put("listen_port", port)

/**
 * The generated config before the runtime steps, in the core's legacy schema (DNS servers by
 * "address"), which NativeCoreConfig.applyRoot converts.
 */
fun buildBaseConfig(profile: ProxyEntity): String {
    val ipv6Mode = ipv6Mode()
    val strategy = strategy(ipv6Mode)
    val outbounds = JSONArray()
    outbounds.put(profile.requireBean().toOutbound().put("tag", TAG_PROXY))

    // Stored rules: an enabled rule's lines become domain matchers; its node becomes its outbound.
    val nodeTags = mutableMapOf(profile.id to TAG_PROXY)
    val routeRules = JSONArray()
        .put(JSONObject().put("action", "sniff"))
        .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
    if (DnsIpRouting.enabled()) {
        routeRules.put(JSONObject().put("action", "resolve").put("server", TAG_DNS_REMOTE).put("strategy", strategy))
    }
    if (DataStore.configurationStore.getBoolean("bypassLan", true)) {
        routeRules.put(JSONObject().put("ip_is_private", true).put("outbound", TAG_BYPASS))
    }
    for (rule in SagerDatabase.rulesDao.allRules()) {
        if (!rule.enabled) continue
        val tag = nodeTag(rule, nodeTags, outbounds) ?: continue
        val matcher = domainRule(rule) ?: continue
        routeRules.put(matcher.put("outbound", tag))
    }
    outbounds.put(JSONObject().put("type", "direct").put("tag", TAG_DIRECT))
    outbounds.put(JSONObject().put("type", "direct").put("tag", TAG_BYPASS))

    val tun = JSONObject()
        .put("type", "tun")
        .put("tag", TAG_TUN)
        .put("inet4_address", JSONArray().put(TUN_ADDRESS4))
        .put("mtu", TUN_MTU)
        .put("auto_route", true)
    if (ipv6Mode != 0) tun.put("inet6_address", JSONArray().put(TUN_ADDRESS6))
    val packages = DataStore.individual.lines().map { it.trim() }.filter { it.isNotEmpty() }
    if (DataStore.proxyApps && packages.isNotEmpty()) {
        tun.put(if (DataStore.bypass) "exclude_package" else "include_package", JSONArray(packages))
    }

    val dns = JSONObject()
        .put("servers", JSONArray()
            .put(JSONObject()
                .put("tag", TAG_DNS_REMOTE)
                .put("address", setting("remoteDns", DEFAULT_REMOTE_DNS))
                .put("address_resolver", TAG_DNS_DIRECT)
                .put("detour", TAG_PROXY))
            .put(JSONObject()
                .put("tag", TAG_DNS_DIRECT)
                .put("address", setting("directDns", DEFAULT_DIRECT_DNS))
                .put("detour", TAG_DIRECT))
            .put(JSONObject().put("tag", TAG_DNS_FAKE).put("address", "fakeip")))
        .put("rules", JSONArray())
        .put("final", TAG_DNS_REMOTE)
        .put("strategy", strategy)
        .put("independent_cache", true)
        .put("fakeip", JSONObject()
            .put("enabled", true)
            .put("inet4_range", "198.18.0.0/15")
            .put("inet6_range", "fc00::/18"))

    val root = JSONObject()
        .put("log", JSONObject().put("level", "warn"))
        .put("dns", dns)
        .put("inbounds", JSONArray().put(tun).put(mixedInbound(DataStore.mixedPort)))
        .put("outbounds", outbounds)
        .put("route", JSONObject()
            .put("rules", routeRules)
            .put("final", TAG_PROXY)
            .put("auto_detect_interface", true))
    if (DataStore.enableClashAPI) {
        root.put("experimental", JSONObject()
            .put("clash_api", JSONObject().put("external_controller", CLASH_API_ADDRESS)))
    }
    return root.toString()
}

private fun setting(key: String, default: String): String =
    DataStore.configurationStore.getString(key, null)?.trim()?.ifEmpty { null } ?: default

/**
 * The outbound tag of a rule's node: "proxy" for the selected node or no node, "proxy-<id>" for
 * another stored node (its outbound is added), null when the node no longer exists.
 */
private fun nodeTag(rule: RuleEntity, tags: MutableMap<Long, String>, outbounds: JSONArray): String? {
    if (rule.outbound <= 0L) return TAG_PROXY
    tags[rule.outbound]?.let { return it }
    val node = SagerDatabase.proxyDao.getById(rule.outbound) ?: return null
    val tag = "proxy-${node.id}"
    outbounds.put(node.requireBean().toOutbound().put("tag", tag))
    tags[node.id] = tag
    return tag
}

/** domain:x, full:x, regexp:x and bare keywords become domain_suffix, domain, domain_regex, domain_keyword. */
private fun domainRule(rule: RuleEntity): JSONObject? {
    val suffix = JSONArray()
    val full = JSONArray()
    val regex = JSONArray()
    val keyword = JSONArray()
    for (line in rule.domains.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
        when {
            line.startsWith("domain:") -> suffix.put(line.removePrefix("domain:"))
            line.startsWith("full:") -> full.put(line.removePrefix("full:"))
            line.startsWith("regexp:") -> regex.put(line.removePrefix("regexp:"))
            else -> keyword.put(line)
        }
    }
    val result = JSONObject()
    if (suffix.length() > 0) result.put("domain_suffix", suffix)
    if (full.length() > 0) result.put("domain", full)
    if (regex.length() > 0) result.put("domain_regex", regex)
    if (keyword.length() > 0) result.put("domain_keyword", keyword)
    return if (result.length() == 0) null else result
}
