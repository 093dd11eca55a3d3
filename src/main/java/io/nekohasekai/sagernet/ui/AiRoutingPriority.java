/*
 * Rewrites a sing-box style JSON configuration so that one marked routing rule and a few fixed
 * rules take effect before the ordinary rules. applyRuntime is the entry point: it runs the
 * saved-rule cleanup and three config rewrites in order, then uses reflection on the rules
 * database to find the single enabled rule with the expected name. If that rule exists, it calls
 * apply to move the marked rule forward and fill in its domains. It then checks that the result
 * still routes to a named outbound. Every step passes the config as a JSON string, and status
 * lines go to record, which writes them only when diagnostic recording is switched on.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AiRoutingPriority {

    /**
     * Finds the first route rule whose domain_suffix holds both marker suffixes and moves it
     * directly after the leading sniff and hijack-dns rules. It replaces its domain lists with the
     * entries from AiRoutingDomains.rules(). A config with no route, rules, outbounds or marker
     * rule comes back unchanged.
     */
    public static String apply(String configText) {
        try {
            JSONObject root = new JSONObject(configText);
            JSONObject route = root.optJSONObject("route");
            if (route == null) {
                return configText;
            }
            JSONArray rules = route.optJSONArray("rules");
            JSONArray outbounds = root.optJSONArray("outbounds");
            if (rules == null || outbounds == null) {
                return configText;
            }
            // The scan stops at the first rule with both markers, so any later duplicate keeps its
            // position and its original domains.
            int aiIndex = -1;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray domains = rule.optJSONArray("domain_suffix");
                if (domains == null) {
                    continue;
                }
                boolean gemini = false;
                boolean claude = false;
                for (int j = 0; j < domains.length(); j++) {
                    gemini |= "gemini.google.com".equals(domains.optString(j));
                    claude |= "claude.ai".equals(domains.optString(j));
                }
                if (gemini && claude) {
                    aiIndex = i;
                    String target = rule.optString("outbound");
                    boolean found = false;
                    for (int j = 0; j < outbounds.length(); j++) {
                        found |= target.equals(outbounds.getJSONObject(j).optString("tag"));
                    }
                    // A marker rule with no outbound, or one naming a tag that no outbound has, is
                    // rejected instead of being routed nowhere.
                    if (target.isEmpty() || !found) {
                        throw new IllegalStateException("AI outbound missing: " + target);
                    }
                    break;
                }
            }
            if (aiIndex < 0) {
                return configText;
            }

            // Copies the unbroken run of sniff and hijack-dns rules at the head of the list;
            // existingIndex ends at the first rule that is neither, and copying starts again from
            // there later.
            JSONArray ordered = new JSONArray();
            int existingIndex = 0;
            while (existingIndex < rules.length()) {
                String action = rules.getJSONObject(existingIndex).optString("action");
                if (!"sniff".equals(action) && !"hijack-dns".equals(action)) {
                    break;
                }
                ordered.put(rules.get(existingIndex++));
            }
            // Only a sniff rule whose sole key is action counts, so a sniff rule with conditions
            // still causes an unconditional sniff rule to be appended after the prefix.
            boolean hasSniff = false;
            for (int i = 0; i < ordered.length(); i++) {
                JSONObject rule = ordered.getJSONObject(i);
                hasSniff |= "sniff".equals(rule.optString("action")) && rule.length() == 1;
            }
            if (!hasSniff) {
                ordered.put(new JSONObject().put("action", "sniff"));
            }

            // The rule object is edited in place, and its outbound and other keys are kept. Only
            // the three domain lists are replaced wholesale by the new lists.
            JSONObject rule = rules.getJSONObject(aiIndex);
            JSONArray domainSuffixes = new JSONArray();
            JSONArray domains = new JSONArray();
            JSONArray domainRegexes = new JSONArray();
            // Each line must start with domain:, full: or regexp: and goes to domain_suffix,
            // domain or domain_regex. Any other line, including an empty one in the middle of the
            // text, makes the whole apply call fail.
            for (String value : AiRoutingDomains.rules().split("\n")) {
                if (value.startsWith("domain:")) {
                    domainSuffixes.put(value.substring("domain:".length()));
                } else if (value.startsWith("full:")) {
                    domains.put(value.substring("full:".length()));
                } else if (value.startsWith("regexp:")) {
                    domainRegexes.put(value.substring("regexp:".length()));
                } else {
                    throw new IllegalStateException("Unsupported AI rule: " + value);
                }
            }
            rule.put("domain_suffix", domainSuffixes);
            rule.put("domain", domains);
            rule.put("domain_regex", domainRegexes);

            // Final order is prefix, optional sniff, marker rule, then the rest minus the marker
            // rule. For example, [sniff, hijack-dns, A, M, B] becomes [sniff, hijack-dns, M, A,
            // B], and [A, M] becomes [new sniff, M, A].
            ordered.put(rule);
            for (int i = existingIndex; i < rules.length(); i++) {
                if (i != aiIndex) {
                    ordered.put(rules.get(i));
                }
            }
            route.put("rules", ordered);
            return root.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot prioritize AI routing", e);
        }
    }

    /**
     * The earlier rewrites run even when no marker rule is enabled, so the returned config always
     * carries them unless a rewrite skipped itself on error.
     */
    public static String applyRuntime(String configText) {
        try {
            RoutingFallback.sanitizeSaved();
            configText = TelegramRouting.apply(configText);
            configText = forceXThroughProxy(configText);
            configText = routeDnsThroughProxy(configText);
            // Uses reflection to read SagerDatabase.Companion.getRulesDao().allRules() and calls
            // getName and getEnabled on each entry.
            Class<?> database = Class.forName("io.nekohasekai.sagernet.database.SagerDatabase");
            Object companion = database.getField("Companion").get(null);
            Object rulesDao = companion.getClass().getMethod("getRulesDao").invoke(companion);
            List<?> allRules = (List<?>) rulesDao.getClass().getMethod("allRules").invoke(rulesDao);
            Object aiRule = null;
            for (Object candidate : allRules) {
                if ("晨星 · 主流 AI 聚合分流".equals(candidate.getClass().getMethod("getName").invoke(candidate))
                        && (Boolean) candidate.getClass().getMethod("getEnabled").invoke(candidate)) {
                    // Two enabled rules with the same name stop the whole build instead of one
                    // being picked.
                    if (aiRule != null) {
                        throw new IllegalStateException("存在重复 AI 分流规则，请删除重复规则");
                    }
                    aiRule = candidate;
                }
            }
            if (aiRule == null) {
                record("AI routing disabled: using ordinary routing; OpenAI/Codex traffic is not pinned to an AI outbound");
                return configText;
            }

            // After apply, the loop has no break, so the outbound of the last rule carrying both
            // marker suffixes wins. This only works if the replaced suffix list still contains
            // both markers.
            configText = apply(configText);
            JSONObject root = new JSONObject(configText);
            JSONArray rules = root.getJSONObject("route").getJSONArray("rules");
            String outbound = "";
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                JSONArray domains = rule.optJSONArray("domain_suffix");
                if (domains == null) {
                    continue;
                }
                boolean gemini = false;
                boolean claude = false;
                for (int j = 0; j < domains.length(); j++) {
                    gemini |= "gemini.google.com".equals(domains.optString(j));
                    claude |= "claude.ai".equals(domains.optString(j));
                }
                if (gemini && claude) {
                    outbound = rule.optString("outbound");
                }
            }
            // An empty outbound means no marker rule survived into the final config, which the
            // thrown message attributes to custom configs or overrides.
            if (outbound.isEmpty()) {
                throw new IllegalStateException("AI 分流未进入运行配置；完整自定义配置或配置覆盖可能绕过了规则生成");
            }
            // The profile id comes from the stored rule's getOutbound, read as a Long, and the
            // outbound tag comes from the generated config.
            String message = "AI routing enabled: profile=" + ((Long) aiRule.getClass().getMethod("getOutbound").invoke(aiRule)).longValue() + " outbound=" + outbound + " sniff=enabled; domain rules require visible DNS or TLS/HTTP/QUIC host";
            Log.i("AiRouting", message);
            record(message);
            return configText;
        } catch (Exception e) {
            record("AI routing failed: " + e);
            throw new IllegalStateException("AI 分流配置检查失败: " + e.getMessage(), e);
        }
    }

    /**
     * Adds a rule that sends three package names to the proxy outbound, and puts a matching
     * fake-DNS rule first among the DNS rules. Any error leaves the input string untouched.
     */
    private static String forceXThroughProxy(String configText) {
        try {
            JSONObject root = new JSONObject(configText);
            JSONObject route = root.getJSONObject("route");
            JSONArray rules = route.getJSONArray("rules");
            JSONObject xRule = new JSONObject();
            JSONArray packages = new JSONArray();
            packages.put("com.twitter.android");
            packages.put("com.x.android");
            packages.put("ai.x.grok");
            xRule.put("package_name", packages);
            xRule.put("outbound", "proxy");
            // The package rule goes right after the first hijack-dns rule or the first rule
            // listing port 53, whichever comes first; with neither, insertAt stays 0 and the rule
            // goes first.
            int insertAt = 0;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if ("hijack-dns".equals(rule.optString("action"))) {
                    insertAt = i + 1;
                    break;
                }
                JSONArray ports = rule.optJSONArray("port");
                boolean dns = false;
                if (ports != null) {
                    for (int j = 0; j < ports.length(); j++) {
                        dns |= ports.optInt(j) == 53;
                    }
                }
                if (dns) {
                    insertAt = i + 1;
                    break;
                }
            }
            JSONArray ordered = new JSONArray();
            for (int i = 0; i < insertAt; i++) {
                ordered.put(rules.getJSONObject(i));
            }
            ordered.put(xRule);
            for (int i = insertAt; i < rules.length(); i++) {
                ordered.put(rules.getJSONObject(i));
            }
            route.put("rules", ordered);

            // Resolve X and Grok domains through the fake DNS server before any other DNS rule.
            JSONObject dns = root.optJSONObject("dns");
            // The DNS rule is added only when both dns and dns.rules already exist.
            if (dns != null) {
                JSONArray dnsRules = dns.optJSONArray("rules");
                if (dnsRules != null) {
                    JSONObject xDns = new JSONObject();
                    JSONArray suffixes = new JSONArray();
                    for (String suffix : new String[]{"x.ai", "grok.com", "x.com", "twitter.com", "twimg.com", "t.co"}) {
                        suffixes.put(suffix);
                    }
                    xDns.put("domain_suffix", suffixes);
                    xDns.put("server", "dns-fake");
                    JSONArray dnsOrdered = new JSONArray();
                    dnsOrdered.put(xDns);
                    for (int i = 0; i < dnsRules.length(); i++) {
                        dnsOrdered.put(dnsRules.getJSONObject(i));
                    }
                    dns.put("rules", dnsOrdered);
                }
            }
            return root.toString();
        } catch (Exception e) {
            record("X force-proxy rule skipped: " + e);
            return configText;
        }
    }

    /**
     * Makes dns-proxy the final DNS server, and adds that server when no server has the tag. It
     * also points resolve rules, and rules bound to dns-direct, at it. The new server resolves its
     * own address through dns-direct and sends its queries out through the proxy outbound.
     */
    private static String routeDnsThroughProxy(String configText) {
        try {
            JSONObject root = new JSONObject(configText);
            JSONObject dns = root.optJSONObject("dns");
            if (dns == null) {
                return configText;
            }
            JSONArray servers = dns.optJSONArray("servers");
            if (servers == null) {
                servers = new JSONArray();
                dns.put("servers", servers);
            }
            // Matching is by tag only, so an existing dns-proxy server keeps its own address and
            // detour.
            boolean exists = false;
            for (int i = 0; i < servers.length(); i++) {
                if ("dns-proxy".equals(servers.getJSONObject(i).optString("tag"))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                JSONObject server = new JSONObject();
                server.put("tag", "dns-proxy");
                server.put("address", "https://1.1.1.1/dns-query");
                server.put("address_resolver", "dns-direct");
                server.put("detour", "proxy");
                servers.put(server);
            }
            dns.put("final", "dns-proxy");
            // A config with dns but no route.rules throws here, and the catch returns the input
            // unchanged, discarding the server and final changes made above.
            JSONArray rules = root.getJSONObject("route").getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                // action is read first, and type is used only when action is missing.
                if ("resolve".equals(rule.optString("action", rule.optString("type", "")))
                        || "dns-direct".equals(rule.optString("server"))) {
                    // Use proxy DNS for resolve rules and rules bound to direct DNS.
                    rule.put("server", "dns-proxy");
                }
            }
            return root.toString();
        } catch (Exception e) {
            record("DNS strategy skipped: " + e);
            return configText;
        }
    }

    /**
     * Appends a line of epoch milliseconds, a tag and the message to diagnostic.log in the app
     * cache. It does so only while the diagnostic-recording marker file exists, and any failure is
     * logged instead of thrown.
     */
    private static void record(String message) {
        try {
            Class<?> utils = Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt");
            Context app = (Context) utils.getMethod("getApp").invoke(null);
            File cache = app.getCacheDir();
            if (!new File(cache, "diagnostic-recording").exists()) {
                return;
            }
            try (FileOutputStream output = new FileOutputStream(new File(cache, "diagnostic.log"), true)) {
                output.write((System.currentTimeMillis() + " [AiRouting] " + message + "\n").getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.e("AiRouting", "Cannot record AI routing status", e);
        }
    }
}
