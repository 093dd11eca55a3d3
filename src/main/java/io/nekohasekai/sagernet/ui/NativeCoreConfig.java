/*
 * Rewrites a proxy-core JSON configuration from a legacy layout into the current one, and wires
 * DNS resolution into it. applyRoot does the conversion in place, in this order: it may first
 * merge staged subscription DNS found in app storage, then converts address-style DNS servers into
 * typed servers and turns per-server strategies and rcode servers into rules. It then moves
 * inbound sniff and resolve options into route rules, splits wireguard outbounds into endpoints
 * and assigns domain resolvers, and finally moves large inline rule-sets into cached files.
 * applyDnsPin works on its own on a serialized startup config, pinning the first proxy host to
 * addresses taken from a preference cache or a DNS-over-HTTPS lookup. The application Context is
 * reached by reflection, and the in-memory address cache is shared under dohLock.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state. Apart from the resolver caches and ruleCacheDirectory, every member is
 * a method or a constant.
 */
public final class NativeCoreConfig {

    /**
     * Copies every element of source onto the end of target, in order. Source is left unchanged,
     * and the object elements end up referenced from both arrays.
     */
    private static void append(JSONArray target, JSONArray source) throws Exception {
        for (int i = 0; i < source.length(); i++) target.put(source.get(i));
    }

    private static JSONArray array(Object value) throws Exception {
        if (value instanceof JSONArray) return (JSONArray) value;
        JSONArray result = new JSONArray();
        if (value != null && value != JSONObject.NULL) result.put(value);
        return result;
    }

    /**
     * Renames a key and keeps its value. It does nothing when from is absent, and it overwrites
     * any value already stored under to.
     */
    private static void move(JSONObject object, String from, String to) throws Exception {
        if (object.has(from)) object.put(to, object.remove(from));
    }

    private static String code(String value) {
        switch (value) {
            case "success": return "NOERROR";
            case "format_error": return "FORMERR";
            case "server_failure": return "SERVFAIL";
            case "name_error": return "NXDOMAIN";
            case "not_implemented": return "NOTIMP";
            case "refused": return "REFUSED";
        }
        throw new IllegalArgumentException("Unknown DNS rcode: " + value);
    }

    /**
     * Walks DNS rules depth-first and rewrites every rule that points at a legacy rcode server
     * into a predefined-answer rule. For example, a rule with server "block", where rcodes maps
     * "block" to REFUSED, becomes action predefined with rcode REFUSED. A legacy per-server
     * strategy is copied onto a rule only when the rule has none.
     */
    private static void rewriteDns(JSONArray rules, Map<String, String> rcodes, Map<String, String> strategies) throws Exception {
        if (rules == null) return;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // Nested logical rule lists are rewritten before the outer rule is inspected. A rule
            // without nested rules yields null, which returns at once.
            rewriteDns(rule.optJSONArray("rules"), rcodes, strategies);
            String server = rule.optString("server");
            if (rcodes.containsKey(server)) {
                rule.remove("server");
                rule.put("action", "predefined").put("rcode", rcodes.get(server));
            }
            // server was read before the removal above, so a rule just turned predefined can still
            // pick up a strategy here; the next block strips it again.
            if (strategies.containsKey(server) && !rule.has("strategy")) {
                rule.put("strategy", strategies.get(server));
            }
            // A predefined answer needs no upstream, so every server-specific option is dropped.
            // This applies whether the action was set just above or was already in the rule.
            if ("predefined".equals(rule.optString("action"))) {
                for (String key : new String[]{"server", "strategy", "disable_cache", "disable_optimistic_cache", "rewrite_ttl", "client_subnet", "remove_client_subnet", "timeout", "speculative"}) rule.remove(key);
            }
        }
    }

    // Rules with an ipv4_only/ipv6_only strategy get a preceding rule answering the other family with an empty NOERROR.
    private static JSONArray modernDnsRules(JSONArray source) throws Exception {
        // Each input rule is reused as the same object with its strategy removed; only the result
        // array is new. A null input gives an empty array.
        JSONArray result = new JSONArray();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            JSONObject rule = source.getJSONObject(i);
            // optString yields "" when no strategy is set, which matches neither family, so such a
            // rule is only stripped of the key.
            String strategy = rule.optString("strategy");
            rule.remove("strategy");
            if ("ipv4_only".equals(strategy) || "ipv6_only".equals(strategy)) {
                JSONObject other = new JSONObject();
                Iterator<String> keys = rule.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The companion rule copies only the matching conditions. Routing and cache
                    // fields are left out because the companion answers locally.
                    if (!Arrays.asList("server", "action", "disable_cache", "rewrite_ttl", "client_subnet").contains(key)) {
                        other.put(key, rule.get(key));
                    }
                }
                // ipv4_only blocks AAAA queries and ipv6_only blocks A queries. Example:
                // {domain:[x], server:s, strategy:ipv4_only} first yields {type:logical, mode:and,
                // rules:[{domain:[x]}, {query_type:[AAAA]}], action:predefined, rcode:NOERROR},
                // then {domain:[x], server:s}.
                JSONObject family = new JSONObject().put("query_type",
                        new JSONArray().put("ipv4_only".equals(strategy) ? "AAAA" : "A"));
                // With no other conditions, the companion matches every query of that type on its
                // own, so no logical wrapper is needed.
                if (other.length() != 0) {
                    family = new JSONObject().put("type", "logical").put("mode", "and")
                            .put("rules", new JSONArray().put(other).put(family));
                }
                // The companion goes first, so the blocked family is answered empty before the
                // original rule can route it.
                result.put(family.put("action", "predefined").put("rcode", "NOERROR"));
            }
            result.put(rule);
        }
        return result;
    }

    /**
     * Recursively replaces route rules that target a legacy dns outbound with a hijack-dns action.
     * dnsOutbounds must be filled beforehand, because those outbounds are not kept in the new
     * outbound list.
     */
    private static void rewriteRoutes(JSONArray rules, Set<String> dnsOutbounds) throws Exception {
        if (rules == null) return;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            rewriteRoutes(rule.optJSONArray("rules"), dnsOutbounds);
            if (dnsOutbounds.contains(rule.optString("outbound"))) {
                rule.remove("outbound");
                rule.put("action", "hijack-dns");
            }
        }
    }

    /**
     * Chooses the detour for legacy DNS servers: route.final if it is set, otherwise the first
     * outbound's tag. An untagged first outbound gets a generated tag that no other outbound uses,
     * written into the config so the detour reference resolves. Returns "" when there are no
     * outbounds.
     */
    private static String legacyDnsOutbound(JSONObject root, JSONObject route) throws Exception {
        String final_ = route.optString("final");
        if (!final_.isEmpty()) return final_;
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) return "";
        JSONObject first = outbounds.getJSONObject(0);
        String tag = first.optString("tag");
        // Once an earlier call has tagged the first outbound, later calls return here, so every
        // server gets the same detour.
        if (!tag.isEmpty()) return tag;
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < outbounds.length(); i++) tags.add(outbounds.getJSONObject(i).optString("tag"));
        String name = "jiajia-dns-default";
        // Stops at the first unused name, with suffixes starting at 1. For example
        // "jiajia-dns-default-1" is used when the base name is taken.
        for (int suffix = 1; tags.contains(name); suffix++) name = "jiajia-dns-default-" + suffix;
        first.put("tag", name);
        return name;
    }

    // Converts a legacy configuration to the current schema in place.
    public static void applyRoot(JSONObject root) throws Exception {
        // A route object always exists afterwards, because the resolver and rule rewrites below
        // write into it.
        JSONObject route = root.optJSONObject("route");
        if (route == null) {
            route = new JSONObject();
            root.put("route", route);
        }
        JSONObject dns = root.optJSONObject("dns");
        // Both maps are keyed by legacy server tag and filled while servers are converted.
        // rewriteDns and the default-server rule read them afterwards.
        Map<String, String> dnsStrategies = new HashMap<>();
        Map<String, String> predefinedRcodes = new HashMap<>();
        if (dns != null) {
            JSONArray dnsServers = dns.optJSONArray("servers");
            record("v501 dns servers=" + (dnsServers == null ? 0 : dnsServers.length()) + " hasSub=" + hasSubscriptionServers(dns));
            // Staged configs are merged only when the config holds no subscription servers yet,
            // so a second run does not add them twice. They are merged before the conversion
            // below, which turns their legacy address-based servers into the current schema.
            if (!hasSubscriptionServers(dns)) {
                JSONObject staged = loadStagedDns(root.optJSONArray("outbounds"));
                if (staged != null) {
                    mergeStagedDns(dns, staged);
                    dnsServers = dns.optJSONArray("servers");
                    record("v501 merged servers=" + (dnsServers == null ? 0 : dnsServers.length()) + " hasSub=" + hasSubscriptionServers(dns));
                }
            }
            // The legacy top-level fakeip block is removed here; its ranges are copied onto the
            // fakeip server below.
            JSONObject fakeip = dns.optJSONObject("fakeip");
            dns.remove("fakeip");
            JSONArray legacyServers = dns.optJSONArray("servers");
            JSONArray servers = new JSONArray();
            // The loop condition tolerates a missing servers array, which yields an empty server
            // list.
            for (int i = 0; legacyServers != null && i < legacyServers.length(); i++) {
                JSONObject server = legacyServers.getJSONObject(i);
                // A server that already has a type counts as converted and is kept as is. This
                // also leaves merged or re-run servers untouched.
                if (!server.optString("type").isEmpty()) {
                    servers.put(server);
                    continue;
                }
                // A legacy server without a type must carry an address; getString throws otherwise
                // and the whole conversion fails.
                String address = server.getString("address");
                String tag = server.optString("tag");
                // rcode servers are dropped from the server list. Their tag is remembered so that
                // rewriteDns can turn rules pointing at them into predefined answers.
                if (address.startsWith("rcode://")) {
                    predefinedRcodes.put(tag, code(address.substring("rcode://".length())));
                    continue;
                }
                // Only network upstreams get the default detour, and an explicit detour is never
                // replaced. Local, fakeip and dhcp servers are skipped.
                if (!"fakeip".equals(address) && !"local".equals(address) && !address.startsWith("dhcp://") && server.optString("detour").isEmpty()) {
                    String detour = legacyDnsOutbound(root, route);
                    if (!detour.isEmpty()) server.put("detour", detour);
                }
                // The current schema has no per-server strategy. It is reapplied later through
                // rules keyed by this tag.
                if (server.has("strategy")) dnsStrategies.put(tag, server.getString("strategy"));
                server.remove("strategy");
                server.remove("address");
                // address_resolver and address_strategy are folded into one domain_resolver
                // object. For example, resolver "local" with strategy "ipv4_only" becomes {server:
                // local, strategy: ipv4_only}.
                if (!server.optString("address_resolver").isEmpty()) {
                    JSONObject resolver = new JSONObject().put("server", server.get("address_resolver"));
                    if (server.has("address_strategy")) resolver.put("strategy", server.get("address_strategy"));
                    server.put("domain_resolver", resolver);
                }
                server.remove("address_resolver");
                server.remove("address_strategy");
                move(server, "address_fallback_delay", "fallback_delay");
                if ("local".equals(address)) {
                    server.put("type", "local");
                } else if ("fakeip".equals(address)) {
                    server.put("type", "fakeip");
                    if (fakeip != null) for (String key : new String[]{"inet4_range", "inet6_range"}) if (fakeip.has(key)) server.put(key, fakeip.get(key));
                } else {
                    String normalizedAddress = address;
                    if (!normalizedAddress.contains("://")) {
                        if (!normalizedAddress.startsWith("[") && normalizedAddress.indexOf(':') != normalizedAddress.lastIndexOf(':'))
                            normalizedAddress = "[" + normalizedAddress + "]";
                        normalizedAddress = "udp://" + normalizedAddress;
                    }
                    URI uri = new URI(normalizedAddress);
                    String scheme = uri.getScheme();
                    String host = uri.getHost();
                    // A null host means the address has no usable server part. The conversion
                    // stops here rather than writing a server without a host.
                    if (host == null) throw new IllegalArgumentException("Invalid DNS address: " + address);
                    if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
                    server.put("type", scheme);
                    if ("dhcp".equals(scheme)) {
                        if (!"auto".equals(host)) server.put("interface", host);
                    } else {
                        server.put("server", host);
                        // getPort returns -1 when the address gives no port, and then no
                        // server_port is written.
                        if (uri.getPort() != -1) server.put("server_port", uri.getPort());
                    }
                    if (("https".equals(scheme) || "h3".equals(scheme)) && uri.getRawPath() != null && !uri.getRawPath().isEmpty())
                        server.put("path", uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                }
                servers.put(server);
            }
            dns.put("servers", servers);
            // rewriteDns needs the finished rcode and strategy maps, so it runs only after every
            // server has been converted.
            rewriteDns(dns.optJSONArray("rules"), predefinedRcodes, dnsStrategies);
            String final_ = dns.optString("final");
            // Without an explicit final, the first converted server is treated as the default when
            // strategies are checked below.
            if (final_.isEmpty() && servers.length() > 0) final_ = servers.getJSONObject(0).optString("tag");
            JSONArray rules = dns.optJSONArray("rules");
            if (rules == null) rules = new JSONArray();
            // A strategy on the default server becomes a catch-all route rule appended last, and
            // also the global dns strategy unless one is already set. modernDnsRules then splits
            // that rule. For example, final "remote" with ipv4_only ends as {query_type:[AAAA],
            // action:predefined, rcode:NOERROR} followed by {action:route, server:remote}.
            if (dnsStrategies.containsKey(final_)) {
                rules.put(new JSONObject().put("action", "route").put("server", final_).put("strategy", dnsStrategies.get(final_)));
                if (!dns.has("strategy")) dns.put("strategy", dnsStrategies.get(final_));
            }
            dns.put("rules", modernDnsRules(rules));
        }
        // Inbound-level sniff, domain strategy and UDP unmapping options become route rules scoped
        // to the inbound's tag. They are collected here and later placed ahead of the existing
        // route rules.
        JSONArray legacyInbounds = root.optJSONArray("inbounds");
        JSONArray inboundRules = new JSONArray();
        for (int index = 0; legacyInbounds != null && index < legacyInbounds.length(); index++) {
            JSONObject inbound = legacyInbounds.getJSONObject(index);
            String tag = inbound.optString("tag");
            // Untagged inbounds get a positional tag, for example "jiajia-in-2" for the third
            // inbound, so the generated rules can refer to them.
            if (tag.isEmpty()) inbound.put("tag", tag = "jiajia-in-" + index);
            JSONArray tags = new JSONArray().put(tag);
            if ("tun".equals(inbound.optString("type"))) {
                for (String[] pair : new String[][]{{"address", "inet4_address", "inet6_address"}, {"route_address", "inet4_route_address", "inet6_route_address"}, {"route_exclude_address", "inet4_route_exclude_address", "inet6_route_exclude_address"}}) {
                    // source covers indexes 1 and 2 of the triple and skips the merged key at
                    // index 0.
                    for (int source = 1; source < 3; source++) if (inbound.has(pair[source])) {
                        JSONArray merged = array(inbound.opt(pair[0]));
                        append(merged, array(inbound.remove(pair[source])));
                        inbound.put(pair[0], merged);
                    }
                }
                // The boolean flag becomes the udp_mapping value; a false or missing flag writes
                // nothing.
                if (inbound.optBoolean("endpoint_independent_nat")) inbound.put("udp_mapping", "endpoint_independent");
                inbound.remove("endpoint_independent_nat");
                inbound.remove("gso");
            }
            if (inbound.optBoolean("sniff")) {
                JSONObject rule = new JSONObject().put("inbound", tags).put("action", "sniff");
                if (inbound.has("sniff_timeout")) rule.put("timeout", inbound.get("sniff_timeout"));
                inboundRules.put(rule);
            }
            String strategy = inbound.optString("domain_strategy");
            // as_is needs no resolution, so it produces no resolve rule.
            if (!strategy.isEmpty() && !"as_is".equals(strategy))
                inboundRules.put(new JSONObject().put("inbound", tags).put("action", "resolve").put("strategy", strategy));
            if (inbound.optBoolean("udp_disable_domain_unmapping"))
                inboundRules.put(new JSONObject().put("inbound", tags).put("action", "route-options").put("udp_disable_domain_unmapping", true));
            // These keys are removed whether or not they produced a rule, so false and as_is
            // values are dropped too.
            for (String key : new String[]{"sniff", "sniff_timeout", "sniff_override_destination", "domain_strategy", "udp_disable_domain_unmapping"}) inbound.remove(key);
        }
        // dns outbounds are dropped and their tags remembered for the route rewrite. A direct
        // outbound whose object holds exactly two keys, one of them type, is remembered so that
        // DNS servers can drop it as a detour.
        Set<String> dnsOutbounds = new HashSet<>();
        Set<String> directOutbounds = new HashSet<>();
        JSONArray legacyOutbounds = root.optJSONArray("outbounds");
        JSONArray outbounds = new JSONArray();
        // Existing endpoints are kept, and converted wireguard outbounds are appended after them.
        JSONArray endpoints = root.optJSONArray("endpoints");
        if (endpoints == null) endpoints = new JSONArray();
        for (int index = 0; legacyOutbounds != null && index < legacyOutbounds.length(); index++) {
            JSONObject outbound = legacyOutbounds.getJSONObject(index);
            String type = outbound.optString("type");
            if ("dns".equals(type)) {
                dnsOutbounds.add(outbound.optString("tag"));
            } else if ("wireguard".equals(type)) {
                // wireguard outbounds become endpoints, and their legacy field names are renamed
                // to the endpoint names.
                move(outbound, "local_address", "address");
                move(outbound, "system_interface", "system");
                move(outbound, "interface_name", "name");
                move(outbound, "peer_public_key", "public_key");
                outbound.remove("gso");
                outbound.remove("network");
                JSONArray peers = outbound.optJSONArray("peers");
                // In the legacy single-peer layout the peer fields sit on the outbound. They are
                // moved into one peer that routes all IPv4 and IPv6 traffic.
                if (peers == null || peers.length() == 0) {
                    JSONObject peer = new JSONObject();
                    for (String key : new String[]{"server", "server_port", "public_key", "pre_shared_key", "reserved"})
                        if (outbound.has(key)) peer.put(key, outbound.remove(key));
                    peer.put("allowed_ips", new JSONArray().put("0.0.0.0/0").put("::/0"));
                    peers = new JSONArray().put(peer);
                }
                // server and server_port are renamed on every peer, including peers the config
                // already listed.
                for (int peerIndex = 0; peerIndex < peers.length(); peerIndex++) {
                    JSONObject peer = peers.getJSONObject(peerIndex);
                    move(peer, "server", "address");
                    move(peer, "server_port", "port");
                }
                outbound.put("peers", peers);
                endpoints.put(outbound);
            } else {
                if ("direct".equals(type) && outbound.length() == 2) directOutbounds.add(outbound.optString("tag"));
                outbounds.put(outbound);
            }
        }
        root.put("outbounds", outbounds);
        // endpoints is written only when it has entries, so a config without wireguard gains no
        // empty key.
        if (endpoints.length() > 0) root.put("endpoints", endpoints);
        // Runs after outbounds and endpoints are split, so resolver assignment sees both lists in
        // their final form.
        injectDomainResolvers(route, dns, outbounds, endpoints);
        JSONArray rules = route.optJSONArray("rules");
        // rewriteRoutes edits the existing rule objects in place before they are appended.
        rewriteRoutes(rules, dnsOutbounds);
        // The generated inbound rules come first, so sniffing and resolving run before any
        // existing matching rule.
        if (rules != null) append(inboundRules, rules);
        route.put("rules", inboundRules);
        if (dns != null) {
            JSONArray dnsServers = dns.optJSONArray("servers");
            for (int index = 0; dnsServers != null && index < dnsServers.length(); index++) {
                JSONObject server = dnsServers.getJSONObject(index);
                // Runs after every server was converted, so it also clears detours that
                // legacyDnsOutbound set to a plain direct outbound.
                if (directOutbounds.contains(server.optString("detour"))) server.remove("detour");
            }
        }
        ConnectionInspector.configure(root);
        // Only I/O and security failures are tolerated here: the inline rules stay in place and
        // the config remains usable. Any other exception from externalizeRules still propagates.
        try {
            externalizeRules(route);
        } catch (IOException | SecurityException cacheUnavailable) {
            Log.w("NativeCoreConfig", "Using inline rules because caching is unavailable", cacheUnavailable);
        }
    }

    /**
     * Lifetime of a pinned address stored in preferences: 600000 ms, which is ten minutes.
     */
    private static final long HOSTS_TTL_MS = 600000L;
    /**
     * Tag of the hosts DNS server added by applyDnsPin. The injected DNS rule and the pinned
     * outbound both refer to it.
     */
    private static final String HOSTS_TAG = "subscription-dns-hosts";
    /**
     * Name of the preference file for pinned addresses. readPrefsValue reads it directly as XML;
     * persistIps writes it through SharedPreferences.
     */
    private static final String HOSTS_PREFS = "subscription_hosts";
    /**
     * Guards dohCache and dohExpiry, which are plain HashMaps shared by every caller.
     */
    private static final Object dohLock = new Object();
    /**
     * Maps a host to its resolved addresses. An entry counts only while its dohExpiry time lies in
     * the future.
     */
    private static final Map<String, List<String>> dohCache = new HashMap<>();
    /**
     * Maps a host to an expiry in epoch milliseconds. This is 25 seconds after a fresh lookup, ten
     * minutes after persisting, or the stored expiry when loaded from preferences.
     */
    private static final Map<String, Long> dohExpiry = new HashMap<>();

    private static boolean isIpAddress(String value) {
        if (value == null || value.isEmpty()) return false;
        if (value.indexOf(':') >= 0) return true;
        String[] parts = value.split("\\.");
        if (parts.length != 4) return false;
        for (String part : parts) {
            try {
                int n = Integer.parseInt(part);
                if (n < 0 || n > 255) return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the domain name stored under key, or "" when the value is missing or is an IP
     * literal, so callers only see names that need resolving. A bracketed value is unwrapped
     * first: "[::1]" becomes "::1" and is then rejected.
     */
    private static String serverHost(JSONObject server, String key) {
        if (server == null) return "";
        String value = server.optString(key);
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            if (close > 0) value = value.substring(1, close);
        }
        return isIpAddress(value) ? "" : value;
    }

    /**
     * Tests a domain against a rule's exact domain, domain_suffix, domain_keyword and domain_regex
     * conditions, and against a logical rule's sub-rules. No other condition kind is evaluated, so
     * a rule that has only those never matches. Comparisons ignore case, except for the regex.
     */
    private static boolean domainMatches(JSONObject rule, String domain) {
        if (rule == null || domain.isEmpty()) return false;
        String needle = domain.toLowerCase(Locale.ROOT);
        JSONArray domains = rule.optJSONArray("domain");
        if (domains != null) {
            for (int i = 0; i < domains.length(); i++) {
                if (needle.equals(domains.optString(i).toLowerCase(Locale.ROOT))) return true;
            }
        }
        JSONArray suffixes = rule.optJSONArray("domain_suffix");
        if (suffixes != null) {
            for (int i = 0; i < suffixes.length(); i++) {
                String suffix = suffixes.optString(i).toLowerCase(Locale.ROOT);
                // A leading dot is dropped, so ".example.com" and "example.com" both match the
                // name itself and any subdomain. The dot boundary keeps "badexample.com" from
                // matching.
                if (suffix.startsWith(".")) suffix = suffix.substring(1);
                if (!suffix.isEmpty() && (needle.equals(suffix) || needle.endsWith("." + suffix))) return true;
            }
        }
        JSONArray keywords = rule.optJSONArray("domain_keyword");
        if (keywords != null) {
            for (int i = 0; i < keywords.length(); i++) {
                // An empty keyword matches every domain, because contains("") is true.
                if (needle.contains(keywords.optString(i).toLowerCase(Locale.ROOT))) return true;
            }
        }
        JSONArray domainRegex = rule.optJSONArray("domain_regex");
        if (domainRegex != null) {
            for (int i = 0; i < domainRegex.length(); i++) {
                try {
                    // The pattern must match the whole domain. Patterns that fail to compile throw
                    // and are skipped.
                    if (domain.matches(domainRegex.optString(i))) return true;
                } catch (RuntimeException ignored) {
                }
            }
        }
        // In and-mode every sub-rule must match; in any other mode one match is enough. A logical
        // rule with no sub-rules never matches.
        if ("logical".equals(rule.optString("type"))) {
            JSONArray sub = rule.optJSONArray("rules");
            if (sub == null || sub.length() == 0) return false;
            boolean and = "and".equals(rule.optString("mode"));
            for (int i = 0; i < sub.length(); i++) {
                boolean match = domainMatches(sub.optJSONObject(i), domain);
                if (and && !match) return false;
                if (!and && match) return true;
            }
            return and;
        }
        return false;
    }

    /**
     * Resolves a rule's server tag against the server map even when the subscription prefix
     * appears on one side only. "x" finds "subscription-dns-x", and "subscription-dns-x" finds
     * "x". An exact tag wins, and "" means no server.
     */
    private static String lookupServerTag(Map<String, JSONObject> servers, String tag) {
        if (tag.isEmpty()) return "";
        if (servers.containsKey(tag)) return tag;
        if (tag.startsWith("subscription-dns-")) {
            String stripped = tag.substring("subscription-dns-".length());
            if (servers.containsKey(stripped)) return stripped;
        }
        String prefixed = "subscription-dns-" + tag;
        if (servers.containsKey(prefixed)) return prefixed;
        return "";
    }

    /**
     * Makes two passes: first over rules whose server is a subscription server, then over all
     * rules. A matching subscription rule therefore wins even when a non-subscription rule matches
     * earlier in the list.
     */
    private static String matchedServer(JSONArray dnsRules, String domain, Map<String, JSONObject> servers) {
        String preferred = matchedServerPass(dnsRules, domain, servers, true);
        if (!preferred.isEmpty()) return preferred;
        return matchedServerPass(dnsRules, domain, servers, false);
    }

    /**
     * Returns the server of the first matching rule that can return real addresses. Rules leading
     * to fakeip or predefined servers are skipped, and the scan continues with later rules.
     */
    private static String matchedServerPass(JSONArray dnsRules, String domain, Map<String, JSONObject> servers, boolean subscriptionOnly) {
        if (dnsRules == null) return "";
        for (int i = 0; i < dnsRules.length(); i++) {
            JSONObject rule = dnsRules.optJSONObject(i);
            if (rule == null || !domainMatches(rule, domain)) continue;
            String resolved = lookupServerTag(servers, rule.optString("server"));
            if (resolved.isEmpty() || (subscriptionOnly && !resolved.startsWith("subscription-dns-"))) continue;
            JSONObject server = servers.get(resolved);
            String serverType = server == null ? "" : server.optString("type");
            if (!"fakeip".equals(serverType) && !"predefined".equals(serverType)) return resolved;
        }
        return "";
    }

    /**
     * Moves rules whose server is a subscription server ahead of all others, each group keeping
     * its order. [r1→dns-remote, r2→subscription-dns-a, r3→local] becomes [r2, r1, r3]. Non-object
     * entries are dropped, and nothing changes when no subscription rule exists.
     */
    private static void prioritizeSubscriptionRules(JSONObject dns, Map<String, JSONObject> servers) throws Exception {
        JSONArray rules = dns.optJSONArray("rules");
        if (rules == null || rules.length() == 0) return;
        JSONArray subscription = new JSONArray();
        JSONArray others = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null) continue;
            String resolved = lookupServerTag(servers, rule.optString("server"));
            if (!resolved.isEmpty() && resolved.startsWith("subscription-dns-")) {
                subscription.put(rule);
            } else {
                others.put(rule);
            }
        }
        if (subscription.length() == 0) return;
        append(subscription, others);
        dns.put("rules", subscription);
        record("v502 rules prioritized sub=" + subscription.length() + " total=" + rules.length());
    }

    /**
     * Prefers the server tagged dns-direct unless it is fakeip or predefined. Otherwise it takes
     * the first server in list order that is not dns-remote and whose server field is an IP
     * address, so reaching it needs no name lookup. Returns "" when none qualifies.
     */
    private static String defaultResolver(Map<String, JSONObject> servers) {
        JSONObject direct = servers.get("dns-direct");
        if (direct != null && !"fakeip".equals(direct.optString("type")) && !"predefined".equals(direct.optString("type"))) {
            return "dns-direct";
        }
        for (JSONObject server : servers.values()) {
            String tag = server.optString("tag");
            String type = server.optString("type");
            if ("fakeip".equals(type) || "predefined".equals(type) || "dns-remote".equals(tag)) continue;
            String address = server.optString("server");
            if (address.isEmpty() || !isIpAddress(address)) continue;
            return tag;
        }
        return "";
    }

    /**
     * Applies the same IP-address test as defaultResolver without the dns-remote exclusion. It
     * skips excludeTag so that a server is never made its own resolver.
     */
    private static String alternateResolver(Map<String, JSONObject> servers, String excludeTag) {
        for (JSONObject server : servers.values()) {
            String tag = server.optString("tag");
            if (tag.equals(excludeTag)) continue;
            String type = server.optString("type");
            if ("fakeip".equals(type) || "predefined".equals(type)) continue;
            String address = server.optString("server");
            if (address.isEmpty() || !isIpAddress(address)) continue;
            return tag;
        }
        return "";
    }

    /**
     * True once any server tag carries the subscription prefix; applyRoot uses this to tell that
     * staged servers were already merged.
     */
    private static boolean hasSubscriptionServers(JSONObject dns) {
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) return false;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            if (server != null && server.optString("tag").startsWith("subscription-dns-")) return true;
        }
        return false;
    }

    /**
     * Reads a whole file as UTF-8. Returns null for an empty file, for a file over 1048576 bytes
     * (1 MiB) and on any failure. The loop handles short reads and stops early if the file
     * shrinks, decoding only the bytes actually read.
     */
    private static String readText(File file) {
        try {
            long size = file.length();
            if (size <= 0L || size > 1048576L) return null;
            FileInputStream input = new FileInputStream(file);
            try {
                byte[] buffer = new byte[(int) size];
                int offset = 0;
                while (offset < buffer.length) {
                    int count = input.read(buffer, offset, buffer.length - offset);
                    if (count < 0) break;
                    offset += count;
                }
                return new String(buffer, 0, offset, "UTF-8");
            } finally {
                input.close();
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the server tag, exactly as written, of the first rule that matches the domain and
     * names a server; null, not "", means no match. Unlike matchedServerPass it does not check the
     * server's type.
     */
    private static String matchedRuleTag(JSONArray dnsRules, String domain) {
        if (dnsRules == null) return null;
        for (int i = 0; i < dnsRules.length(); i++) {
            JSONObject rule = dnsRules.optJSONObject(i);
            if (rule == null || !domainMatches(rule, domain)) continue;
            String server = rule.optString("server");
            if (!server.isEmpty()) return server;
        }
        return null;
    }

    /**
     * Reverses the entity escaping found in string values of the preference XML files read by
     * loadStagedDns and readPrefsValue.
     */
    private static String xmlUnescape(String text) {
        // "&amp;" is replaced last so an escaped entity survives one pass: "&amp;lt;" becomes
        // "&lt;", not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&#39;", "'").replace("&#10;", "\n")
                .replace("&amp;", "&");
    }

    /**
     * Scores a staged DNS config by how many outbound server host names its rules match;
     * IP-literal servers are not counted. -1 marks a config without a rules array, which can never
     * beat the starting best score of 0.
     */
    private static int stagedScore(JSONObject staged, JSONArray servers) {
        JSONArray rules = staged.optJSONArray("rules");
        if (rules == null) return -1;
        int matched = 0;
        if (servers != null) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                if (server == null) continue;
                String host = serverHost(server, "server");
                if (!host.isEmpty() && matchedRuleTag(rules, host) != null) matched++;
            }
        }
        return matched;
    }

    /**
     * Accepts a full config that contains a dns object, or a bare dns object; the nested dns
     * object is used when present. Unparsable text gives null.
     */
    private static JSONObject stagedDns(String raw) {
        try {
            JSONObject root = new JSONObject(raw);
            JSONObject dns = root.optJSONObject("dns");
            return dns != null ? dns : root;
        } catch (Exception ignored) {
            return null;
        }
    }

    // Picks the staged subscription DNS config whose rules match the most outbound hosts.
    private static JSONObject loadStagedDns(JSONArray outbounds) {
        try {
            // The application Context comes from a static getApp method found by reflection. A
            // missing class or method ends in the catch below and returns null.
            Class<?> utilsClass = Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt");
            Context app = (Context) utilsClass.getMethod("getApp").invoke(null);
            JSONObject best = null;
            // The best score starts at 0 and only a strictly greater score replaces it. A
            // candidate must therefore match at least one host, and on ties the first one scanned
            // wins, with files scanned before preference entries.
            int bestScore = 0;
            String bestSource = "";
            File dnsDir = new File(app.getFilesDir(), "subscription_dns");
            File[] files = dnsDir.listFiles();
            // -1 in the log separates a missing or unlistable directory, where listFiles returned
            // null, from an empty one.
            int fileCount = files == null ? -1 : files.length;
            record("v501 scan dir=" + dnsDir.getAbsolutePath() + " exists=" + dnsDir.exists() + " files=" + fileCount);
            if (files != null) {
                for (File file : files) {
                    if (file == null || !file.isFile()) continue;
                    String raw = readText(file);
                    if (raw == null) { record("v501 file " + file.getName() + " unreadable"); continue; }
                    JSONObject staged = stagedDns(raw);
                    if (staged == null) { record("v501 file " + file.getName() + " bad json"); continue; }
                    JSONArray stagedRules = staged.optJSONArray("rules");
                    int score = stagedScore(staged, outbounds);
                    record("v501 file " + file.getName() + " bytes=" + raw.length() + " rules=" + (stagedRules == null ? 0 : stagedRules.length()) + " matched=" + score);
                    if (score > bestScore) { bestScore = score; best = staged; bestSource = "file:" + file.getName(); }
                }
            }
            // The preference XML is located as shared_prefs under the parent of the files
            // directory and read directly, without going through SharedPreferences.
            File prefsFile = new File(app.getFilesDir().getParentFile(), "shared_prefs/subscription_dns.xml");
            if (prefsFile.isFile()) {
                String xml = readText(prefsFile);
                if (xml == null) {
                    record("v501 prefs unreadable " + prefsFile.getAbsolutePath());
                } else {
                    // Each <string name=...> entry is parsed on its own. DOTALL lets a value span
                    // lines, and the lazy group stops at the first closing tag.
                    Matcher entry = Pattern.compile("<string name=\"([^\"]+)\">(.*?)</string>", Pattern.DOTALL).matcher(xml);
                    int entries = 0;
                    while (entry.find()) {
                        String tag = entry.group(1);
                        JSONObject staged = stagedDns(xmlUnescape(entry.group(2)));
                        if (staged == null) continue;
                        JSONArray stagedRules = staged.optJSONArray("rules");
                        // Entries without rules are skipped and not counted. Rule-less files, by
                        // contrast, still score -1 and are logged.
                        if (stagedRules == null || stagedRules.length() == 0) continue;
                        entries++;
                        int score = stagedScore(staged, outbounds);
                        record("v501 prefs " + tag + " rules=" + stagedRules.length() + " matched=" + score);
                        if (score > bestScore) { bestScore = score; best = staged; bestSource = "prefs:" + tag; }
                    }
                    record("v501 prefs entries=" + entries);
                }
            } else {
                record("v501 prefs missing " + prefsFile.getAbsolutePath());
            }
            if (best != null) record("v500 staged source=" + bestSource + " matched=" + bestScore);
            else record("v501 staged none");
            return best;
        } catch (Throwable unavailable) {
            record("v501 scan error " + unavailable);
            return null;
        }
    }

    /**
     * Appends copies of staged servers and rules to dns and gives server tags the subscription
     * prefix, so staged tag "a" becomes "subscription-dns-a". The copies are made by a toString
     * round trip, leaving the staged object unchanged. Staged rules are merged only when at least
     * one staged server exists.
     */
    static void mergeStagedDns(JSONObject dns, JSONObject staged) throws Exception {
        if (dns == null || staged == null) return;
        JSONArray stagedServers = staged.optJSONArray("servers");
        if (stagedServers == null || stagedServers.length() == 0) return;
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) { servers = new JSONArray(); dns.put("servers", servers); }
        Set<String> tags = new HashSet<>();
        JSONArray normalized = new JSONArray();
        for (int i = 0; i < stagedServers.length(); i++) {
            JSONObject server = stagedServers.optJSONObject(i);
            if (server == null) continue;
            String tag = server.optString("tag");
            if (tag.isEmpty()) continue;
            JSONObject copy = new JSONObject(server.toString());
            copy.put("tag", tag.startsWith("subscription-dns-") ? tag : "subscription-dns-" + tag);
            // tags records each staged tag as written in the staged config, so resolver and rule
            // references below can be matched against it.
            tags.add(tag);
            normalized.put(copy);
            servers.put(copy);
        }
        // A second pass is needed because a resolver may name a server listed later in the staged
        // array.
        for (int i = 0; i < normalized.length(); i++) {
            JSONObject server = normalized.optJSONObject(i);
            String resolver = server.optString("address_resolver");
            if (!resolver.isEmpty() && tags.contains(resolver)) {
                server.put("address_resolver", "subscription-dns-" + resolver);
            }
        }
        JSONArray stagedRules = staged.optJSONArray("rules");
        if (stagedRules != null && stagedRules.length() > 0) {
            JSONArray rules = dns.optJSONArray("rules");
            if (rules == null) { rules = new JSONArray(); dns.put("rules", rules); }
            for (int i = 0; i < stagedRules.length(); i++) {
                JSONObject rule = stagedRules.optJSONObject(i);
                if (rule == null) continue;
                JSONObject copy = new JSONObject(rule.toString());
                String server = copy.optString("server");
                // Only rules that point at staged servers are retargeted. The rest keep their tag
                // and are appended after the existing rules; prioritizeSubscriptionRules later
                // moves subscription rules forward.
                if (tags.contains(server)) copy.put("server", "subscription-dns-" + server);
                rules.put(copy);
            }
        }
    }

    // Pins the first proxy server host to resolved addresses through a hosts DNS server.
    public static String applyDnsPin(String startupConfig, boolean enabled) {
        // When pinning is disabled or the input is empty, the same string is returned without
        // parsing.
        if (!enabled || startupConfig == null || startupConfig.isEmpty()) return startupConfig;
        try {
            JSONObject root = new JSONObject(startupConfig);
            JSONObject dns = root.optJSONObject("dns");
            JSONArray outbounds = root.optJSONArray("outbounds");
            if (dns == null || outbounds == null) return startupConfig;
            JSONObject pinned = null;
            String host = "";
            // Only the first outbound in list order that is not one of these types and has a
            // domain-name server is pinned. Outbounds that use IP servers are skipped.
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                if (outbound == null) continue;
                String type = outbound.optString("type");
                if ("direct".equals(type) || "block".equals(type) || "dns".equals(type) || "selector".equals(type) || "urltest".equals(type)) continue;
                String candidate = serverHost(outbound, "server");
                if (!candidate.isEmpty()) { pinned = outbound; host = candidate; break; }
            }
            if (pinned == null) return startupConfig;
            Class<?> utilsClass = Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt");
            Context app = (Context) utilsClass.getMethod("getApp").invoke(null);
            // Cached addresses, from memory or from preferences, come first. A DoH lookup happens
            // only when neither holds an unexpired entry.
            String[] ips = cachedIps(app, host);
            if (ips.length == 0) {
                // The DoH URL comes from the staged server that the staged rules pick for this
                // host. A rule matching the host with server "a" leads to the staged server tagged
                // "a" or "subscription-dns-a".
                JSONObject stagedApplied = loadStagedDns(outbounds);
                String tag = stagedApplied == null ? null : matchedRuleTag(stagedApplied.optJSONArray("rules"), host);
                String doh = tag == null ? null : dohAddress(stagedApplied.optJSONArray("servers"), tag);
                if (doh != null) {
                    ips = resolveCached(host, doh);
                    // Only successful lookups are persisted, with the ten-minute expiry, so a
                    // later start within that time can pin without a network lookup.
                    if (ips.length > 0) persistIps(app, host, ips);
                }
            }
            // With no addresses the input string is returned as is, not re-serialized.
            if (ips.length == 0) return startupConfig;
            injectHosts(dns, pinned, host, ips);
            record("v506 pin " + host + " ip=" + ips[0] + " n=" + ips.length);
            // The config is re-serialized only after injectHosts changed it; any failure falls
            // back to the original string.
            return root.toString();
        } catch (Throwable failed) {
            record("v506 pin error " + failed);
            return startupConfig;
        }
    }

    // Stored preference values have the form "ip;expiryMillis".
    private static String[] cachedIps(Context context, String host) {
        // The in-memory cache is checked under the lock first. An expired or empty entry falls
        // through to the preference file.
        synchronized (dohLock) {
            Long until = dohExpiry.get(host);
            if (until != null && until > System.currentTimeMillis()) {
                List<String> cached = dohCache.get(host);
                if (cached != null && !cached.isEmpty()) return cached.toArray(new String[0]);
            }
        }
        String value = readPrefsValue(context, HOSTS_PREFS, host);
        if (value == null) return new String[0];
        int separator = value.lastIndexOf(';');
        if (separator <= 0) return new String[0];
        long until;
        try {
            until = Long.parseLong(value.substring(separator + 1));
        } catch (NumberFormatException expired) {
            return new String[0];
        }
        if (until <= System.currentTimeMillis()) return new String[0];
        String ip = value.substring(0, separator);
        if (ip.isEmpty()) return new String[0];
        // A valid stored entry refills the memory cache with its stored expiry, so later calls
        // skip the file read. The file holds one address per host.
        synchronized (dohLock) {
            dohCache.put(host, new ArrayList<>(Collections.singletonList(ip)));
            dohExpiry.put(host, until);
        }
        return new String[]{ip};
    }

    /**
     * Stores only the first address, with an expiry ten minutes ahead, but caches the full list in
     * memory under the same expiry. SharedPreferences is reached by reflection, and commit writes
     * synchronously. Any failure is ignored and skips the memory update.
     */
    private static void persistIps(Context context, String host, String[] ips) {
        try {
            long until = System.currentTimeMillis() + HOSTS_TTL_MS;
            Object prefs = context.getClass().getMethod("getSharedPreferences", String.class, int.class)
                    .invoke(context, HOSTS_PREFS, Context.MODE_PRIVATE);
            Object editor = prefs.getClass().getMethod("edit").invoke(prefs);
            editor.getClass().getMethod("putString", String.class, String.class)
                    .invoke(editor, host, ips[0] + ";" + until);
            editor.getClass().getMethod("commit").invoke(editor);
            synchronized (dohLock) {
                dohCache.put(host, new ArrayList<>(Arrays.asList(ips)));
                dohExpiry.put(host, until);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads one string value straight from the preference XML file. The key is quoted, so dots in
     * a host name match literally. Returns null when the file or the key is missing.
     */
    private static String readPrefsValue(Context context, String name, String key) {
        try {
            File file = new File(context.getFilesDir().getParentFile(), "shared_prefs/" + name + ".xml");
            String xml = readText(file);
            if (xml == null) return null;
            Matcher matcher = Pattern.compile("<string name=\"" + Pattern.quote(key) + "\">(.*?)</string>", Pattern.DOTALL).matcher(xml);
            if (matcher.find()) return xmlUnescape(matcher.group(1));
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static void injectHosts(JSONObject dns, JSONObject pinned, String host, String[] ips) throws Exception {
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) { servers = new JSONArray(); dns.put("servers", servers); }
        JSONArray addresses = new JSONArray();
        for (String ip : ips) addresses.put(ip);
        JSONObject predefined = new JSONObject();
        predefined.put(host, addresses);
        servers.put(new JSONObject().put("type", "hosts").put("tag", HOSTS_TAG).put("predefined", predefined));
        JSONArray rules = dns.optJSONArray("rules");
        JSONArray updated = new JSONArray();
        updated.put(new JSONObject().put("domain", new JSONArray().put(host)).put("server", HOSTS_TAG));
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) { JSONObject rule = rules.optJSONObject(i); if (rule != null) updated.put(rule); }
        }
        dns.put("rules", updated);
        pinned.put("domain_resolver", new JSONObject().put("server", HOSTS_TAG));
    }

    /**
     * Finds the staged server for tag, comparing names with the subscription prefix stripped from
     * both sides. It returns the server's legacy address only if that is an http or https URL;
     * when an earlier match has another scheme, later ones are tried. null means no usable URL.
     */
    private static String dohAddress(JSONArray servers, String tag) {
        if (servers == null || tag == null) return null;
        String wanted = tag.startsWith("subscription-dns-") ? tag.substring("subscription-dns-".length()) : tag;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            if (server == null) continue;
            String current = server.optString("tag");
            String currentWanted = current.startsWith("subscription-dns-") ? current.substring("subscription-dns-".length()) : current;
            if (!tag.equals(current) && !wanted.equals(currentWanted)) continue;
            String address = server.optString("address");
            if (address.startsWith("https://") || address.startsWith("http://")) return address;
        }
        return null;
    }

    /**
     * The lock is held across the network lookups, so a concurrent caller waits and then finds the
     * fresh entry instead of querying again. A result is cached in memory for 25 seconds; at most
     * two attempts are made, and an empty result is never cached.
     */
    private static String[] resolveCached(String host, String dohUrl) {
        synchronized (dohLock) {
            Long until = dohExpiry.get(host);
            if (until != null && until > System.currentTimeMillis()) {
                List<String> cached = dohCache.get(host);
                if (cached != null && !cached.isEmpty()) return cached.toArray(new String[0]);
            }
            for (int attempt = 0; attempt < 2; attempt++) {
                List<String> addresses = resolveViaDoh(host, dohUrl);
                if (!addresses.isEmpty()) {
                    dohCache.put(host, addresses);
                    dohExpiry.put(host, System.currentTimeMillis() + 25000L);
                    return addresses.toArray(new String[0]);
                }
            }
            record("v505 doh failed " + host + " via " + dohUrl);
            return new String[0];
        }
    }

    /**
     * Sends the wire-format query as a DNS-over-HTTPS POST with the application/dns-message media
     * type and parses A records from the reply. Any exception or non-200 status yields an empty
     * list, and the connection is disconnected in every case.
     */
    private static List<String> resolveViaDoh(String host, String dohUrl) {
        HttpURLConnection connection = null;
        try {
            byte[] query = dnsQuery(host);
            connection = (HttpURLConnection) new URL(dohUrl).openConnection();
            // Each attempt waits 4 s to connect and 5 s per read, and resolveCached may make two
            // attempts.
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/dns-message");
            connection.setRequestProperty("Accept", "application/dns-message");
            connection.setRequestProperty("User-Agent", "sing-box/1.14.3");
            OutputStream output = connection.getOutputStream();
            try {
                output.write(query);
            } finally {
                output.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return new ArrayList<>();
            InputStream input = connection.getInputStream();
            // The body is read in 512-byte chunks until end of stream, so a reply of any size is
            // collected whole.
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try {
                byte[] chunk = new byte[512];
                int count;
                while ((count = input.read(chunk)) != -1) response.write(chunk, 0, count);
            } finally {
                input.close();
            }
            return parseA(response.toByteArray());
        } catch (Throwable failed) {
            return new ArrayList<>();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Builds a wire-format A query with recursion desired.
    private static byte[] dnsQuery(String host) throws Exception {
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        // The low 16 bits of nanoTime serve as the query id, written big-endian.
        int id = (int) (System.nanoTime() & 0xffff);
        query.write((id >> 8) & 0xff); query.write(id & 0xff);
        // Flags 0x0100 set only the recursion-desired bit, and the question count is 1.
        query.write(0x01); query.write(0x00); query.write(0x00); query.write(0x01);
        // The answer, authority and additional counts are zero, two bytes each.
        for (int i = 0; i < 6; i++) query.write(0x00);
        // Each label is written as a length byte followed by its bytes, so "a.bc" becomes 01 'a'
        // 02 'b' 'c'. An empty or over-63-byte label throws, so a leading or doubled dot fails. A
        // trailing dot does not, because split drops the trailing empty part.
        for (String label : host.split("\\.")) {
            byte[] bytes = label.getBytes("UTF-8");
            if (bytes.length == 0 || bytes.length > 63) throw new IllegalArgumentException("bad label");
            query.write(bytes.length);
            query.write(bytes);
        }
        // The zero byte ends the name. QTYPE 1 (A) and QCLASS 1 (IN) follow.
        query.write(0x00);
        query.write(0x00); query.write(0x01); query.write(0x00); query.write(0x01);
        return query.toByteArray();
    }

    // Extracts IPv4 addresses from the answer section of a DNS response.
    static List<String> parseA(byte[] response) {
        List<String> answers = new ArrayList<>();
        // A response shorter than the 12-byte header yields no answers.
        if (response == null || response.length < 12) return answers;
        try {
            // The counts are big-endian 16-bit values: header bytes 4-5 hold the questions and
            // bytes 6-7 the answers.
            int questionCount = ((response[4] & 0xff) << 8) | (response[5] & 0xff);
            int answerCount = ((response[6] & 0xff) << 8) | (response[7] & 0xff);
            // offset is a one-element array so that skipDnsName can advance it in place.
            int[] offset = {12};
            // Each question is a name followed by 4 bytes of type and class.
            for (int i = 0; i < questionCount; i++) { skipDnsName(response, offset); offset[0] += 4; }
            for (int i = 0; i < answerCount; i++) {
                skipDnsName(response, offset);
                // Each answer has 10 fixed bytes after its name: type (2), class (2), TTL (4) and
                // data length (2). A truncated record ends parsing and keeps the answers found so
                // far.
                if (offset[0] + 10 > response.length) break;
                int type = ((response[offset[0]] & 0xff) << 8) | (response[offset[0] + 1] & 0xff);
                int length = ((response[offset[0] + 8] & 0xff) << 8) | (response[offset[0] + 9] & 0xff);
                offset[0] += 10;
                if (type == 1 && length == 4 && offset[0] + 4 <= response.length) {
                    answers.add((response[offset[0]] & 0xff) + "." + (response[offset[0] + 1] & 0xff) + "."
                            + (response[offset[0] + 2] & 0xff) + "." + (response[offset[0] + 3] & 0xff));
                }
                offset[0] += length;
            }
        } catch (Throwable ignored) {
        }
        return answers;
    }

    /**
     * Advances offset past an encoded name. Labels are skipped by their length prefix up to the
     * zero byte. A compression pointer, marked by the top two bits set, ends the name after its
     * two bytes without being followed, so C0 0C advances the offset by 2.
     */
    private static void skipDnsName(byte[] data, int[] offset) {
        while (offset[0] < data.length) {
            int length = data[offset[0]] & 0xff;
            if (length == 0) { offset[0]++; return; }
            if ((length & 0xc0) == 0xc0) { offset[0] += 2; return; }
            offset[0] += 1 + length;
        }
    }

    /**
     * Gives outbounds, endpoints and network DNS servers a domain_resolver naming the DNS server
     * for their host name. Servers are keyed by tag in list order, and untagged ones are ignored.
     * Since the map holds the same objects as the servers array, edits land in dns.
     */
    private static void injectDomainResolvers(JSONObject route, JSONObject dns, JSONArray outbounds, JSONArray endpoints) throws Exception {
        if (dns == null) { record("v501 dns=null"); return; }
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) return;
        Map<String, JSONObject> serverMap = new LinkedHashMap<>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            if (server == null || server.optString("tag").isEmpty()) continue;
            serverMap.put(server.optString("tag"), server);
        }
        if (serverMap.isEmpty()) return;

        // Rules are reordered before dnsRules is read below, so matching sees the
        // subscription-first order.
        prioritizeSubscriptionRules(dns, serverMap);

        // dnsFinal is the fallback for hosts no rule covers. It becomes
        // route.default_domain_resolver unless the config already sets one.
        String dnsFinal = defaultResolver(serverMap);
        if (!dnsFinal.isEmpty() && !route.has("default_domain_resolver")) {
            route.put("default_domain_resolver", new JSONObject().put("server", dnsFinal));
        }

        JSONArray dnsRules = dns.optJSONArray("rules");
        StringBuilder trace = new StringBuilder();

        if (outbounds != null) {
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                // Skipped here are outbounds that already have a domain_resolver, and the
                // built-in, dns and group types listed next.
                if (outbound == null || outbound.has("domain_resolver")) continue;
                String type = outbound.optString("type");
                if ("direct".equals(type) || "block".equals(type) || "dns".equals(type)
                        || "selector".equals(type) || "urltest".equals(type)) continue;
                String host = serverHost(outbound, "server");
                if (host.isEmpty()) continue;
                String match = matchedServer(dnsRules, host, serverMap);
                // A matching DNS rule chooses the resolver; otherwise dnsFinal is used. A host
                // proxy.example.net matched by a rule to subscription-dns-a gets {server:
                // subscription-dns-a}.
                String resolver = match.isEmpty() ? dnsFinal : match;
                JSONObject existing = outbound.optJSONObject("domain_resolver");
                boolean conflict = existing != null
                        && !match.isEmpty() && !match.equals(existing.optString("server"));
                if (!resolver.isEmpty() && (existing == null || conflict)) {
                    outbound.put("domain_resolver", new JSONObject().put("server", resolver));
                }
                // The trace stops growing after about 360 characters. It lists hosts that start
                // with entry- or matched a rule, and marks default choices.
                if (trace.length() < 360 && (host.startsWith("entry-") || !match.isEmpty())) {
                    trace.append(host).append("->").append(resolver).append(match.isEmpty() ? "(default) " : " ");
                }
            }
        }

        if (endpoints != null) {
            for (int i = 0; i < endpoints.length(); i++) {
                JSONObject endpoint = endpoints.optJSONObject(i);
                // For an endpoint, the first peer address that is a domain name is resolved.
                // Endpoints whose peers all use IP addresses are left as they are.
                if (endpoint == null || endpoint.has("domain_resolver")) continue;
                JSONArray peers = endpoint.optJSONArray("peers");
                String host = "";
                if (peers != null) {
                    for (int j = 0; j < peers.length(); j++) {
                        host = serverHost(peers.optJSONObject(j), "address");
                        if (!host.isEmpty()) break;
                    }
                }
                if (host.isEmpty()) continue;
                String match = matchedServer(dnsRules, host, serverMap);
                String resolver = match.isEmpty() ? dnsFinal : match;
                if (!resolver.isEmpty()) {
                    endpoint.put("domain_resolver", new JSONObject().put("server", resolver));
                }
            }
        }

        // Network-type DNS servers given by host name need a resolver too. dnsFinal is used unless
        // it names the server itself; then another IP-addressed server is chosen. For example,
        // when dnsFinal is dns-direct and dns-direct has a host name, alternateResolver picks a
        // different server for it.
        for (JSONObject server : serverMap.values()) {
            if (server.has("domain_resolver")) continue;
            String type = server.optString("type");
            if (!"https".equals(type) && !"tls".equals(type) && !"quic".equals(type)
                    && !"h3".equals(type) && !"tcp".equals(type) && !"udp".equals(type)) continue;
            if (serverHost(server, "server").isEmpty()) continue;
            String resolver = (!dnsFinal.isEmpty() && !dnsFinal.equals(server.optString("tag")))
                    ? dnsFinal : alternateResolver(serverMap, server.optString("tag"));
            if (!resolver.isEmpty()) {
                server.put("domain_resolver", new JSONObject().put("server", resolver));
            }
        }

        record("v501 default=" + dnsFinal + " rules=" + (dnsRules == null ? 0 : dnsRules.length())
                + " servers=" + serverMap.size() + " " + trace);
    }

    // Appends to the diagnostic log only while diagnostic recording is switched on.
    private static void record(String message) {
        // The Context and the flag file are looked up on each call, so switching recording on or
        // off takes effect at the next call. Every failure is swallowed so that logging cannot
        // break the conversion.
        try {
            Class<?> utilsClass = Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt");
            Context app = (Context) utilsClass.getMethod("getApp").invoke(null);
            File flag = new File(app.getCacheDir(), "diagnostic-recording");
            if (!flag.exists()) return;
            File log = new File(app.getCacheDir(), "diagnostic.log");
            // The log is opened in append mode and closed after each line. A line starts with the
            // current epoch milliseconds and the [DomainResolver] marker.
            FileOutputStream output = new FileOutputStream(log, true);
            try {
                output.write((System.currentTimeMillis() + " [DomainResolver] " + message + "\n").getBytes("UTF-8"));
            } finally {
                output.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * When set, this directory replaces the app's no-backup compiled-rules directory as the
     * rule-set cache location. It is package-private.
     */
    static File ruleCacheDirectory;

    /**
     * Returns null when the application Context cannot be obtained; externalizeRules then leaves
     * the inline rules in place.
     */
    private static File ruleDirectory() {
        File override = ruleCacheDirectory;
        if (override != null) return override;
        try {
            Class<?> utilsClass = Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt");
            Context app = (Context) utilsClass.getMethod("getApp").invoke(null);
            return new File(app.getNoBackupFilesDir(), "compiled-rules");
        } catch (Exception unavailable) {
            return null;
        }
    }

    /**
     * Compares a file with a byte array: the sizes first, then 8192-byte chunks. A read error
     * counts as a mismatch.
     */
    private static boolean contentMatches(File file, byte[] content) {
        if (!file.isFile() || file.length() != content.length) return false;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[8192];
            int offset = 0;
            while (true) {
                int count = input.read(chunk);
                // The sizes were checked up front, so reaching the end with every byte equal means
                // a full match.
                if (count == -1) return offset == content.length;
                for (int i = 0; i < count; i++) if (chunk[i] != content[offset + i]) return false;
                offset += count;
            }
        } catch (IOException ignored) {
            return false;
        }
    }

    // Moves large inline rule-sets into content-addressed local source files.
    private static void externalizeRules(JSONObject route) throws Exception {
        JSONArray ruleSets = route.optJSONArray("rule_set");
        if (ruleSets == null) return;
        File directory = null;
        for (int i = 0; i < ruleSets.length(); i++) {
            JSONObject ruleSet = ruleSets.getJSONObject(i);
            JSONArray rules = ruleSet.optJSONArray("rules");
            // Only inline rule-sets whose serialized rules reach 4096 characters are moved;
            // smaller ones stay inline.
            if (!"inline".equals(ruleSet.optString("type")) || rules == null || rules.toString().length() < 4096) continue;
            // The directory is resolved once, at the first rule-set large enough. If it cannot be
            // obtained or created, the method returns and leaves this and all later rule-sets
            // inline.
            if (directory == null) {
                directory = ruleDirectory();
                if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) return;
            }
            // The file is a version 5 source rule-set wrapping the rules. Its SHA-256 in
            // lower-case hex, 64 characters, names the file, so identical rules share one file.
            byte[] content = new JSONObject().put("version", 5).put("rules", rules).toString().getBytes("UTF-8");
            StringBuilder name = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(content)) name.append(String.format(Locale.ROOT, "%02x", value & 255));
            File output = new File(directory, name + ".json");
            // An existing file with identical bytes is reused without writing.
            if (!contentMatches(output, content)) {
                // Writing a temporary file in the same directory and then renaming it keeps
                // readers from seeing a partial file. A failed rename is accepted if the target
                // already holds the same content. The finally-delete finds nothing after a
                // successful rename.
                File temporary = File.createTempFile("rules-", ".tmp", directory);
                try {
                    try (FileOutputStream stream = new FileOutputStream(temporary)) { stream.write(content); }
                    if (!temporary.renameTo(output) && !contentMatches(output, content)) throw new IOException("Cannot cache rule-set");
                } finally { temporary.delete(); }
            }
            // The rule-set is switched to the file reference, by absolute path, only after the
            // file's content is confirmed.
            ruleSet.remove("rules");
            ruleSet.put("type", "local").put("format", "source").put("path", output.getAbsolutePath());
        }
    }
}
