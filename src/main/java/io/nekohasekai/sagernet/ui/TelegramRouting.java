/*
 * Rewrites a JSON routing config so that one rule covering a fixed domain-suffix list and CIDR
 * list sends traffic to the outbound of an existing recognized rule. apply reads stored rules
 * reflectively through the database companion's rules DAO and rewrites only when a rule named
 * RULE_NAME is enabled, otherwise returning the input unchanged. applyRules finds the first rule
 * isTelegramRule accepts, checks that its outbound tag exists, inserts the merged rule after the
 * leading sniff and hijack-dns rules, and drops the original. domains renders the same suffix list
 * as text.
 */
package io.nekohasekai.sagernet.ui;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TelegramRouting {

    /**
     * Compared by exact string equality against each stored rule name in apply.
     */
    public static final String RULE_NAME = "晨星 · Telegram 统一分流";
    /**
     * Shared by the merged rule's domain_suffix array and by domains(), so both always list the
     * same suffixes.
     */
    private static final String[] DOMAINS = new String[]{
            "telegram.org", "telegram.me", "telegram.dog", "t.me", "tx.me",
            "tdesktop.com", "telegra.ph", "graph.org", "telesco.pe",
            "tg.dev", "telegram-cdn.org", "cdn-telegram.org", "usercontent.dev",
            "comments.app"
    };

    private static final String[] NETWORKS = new String[]{
            "91.108.4.0/22", "91.108.8.0/22", "91.108.12.0/22", "91.108.16.0/22",
            "91.108.20.0/22", "91.108.56.0/22", "149.154.160.0/20", "185.76.151.0/24",
            "2001:b28:f23c::/48", "2001:b28:f23d::/48", "2001:b28:f23f::/48",
            "2001:67c:4e8::/48"
    };

    /**
     * Accepts a rule whose domain_suffix holds both telegram.org and t.me, or a logical "or" rule
     * with such a rule nested at any depth, searched recursively.
     */
    private static boolean isTelegramRule(JSONObject rule) {
        JSONArray domains = rule.optJSONArray("domain_suffix");
        boolean telegramOrg = false;
        boolean tMe = false;
        if (domains != null) {
            for (int index = 0; index < domains.length(); ++index) {
                telegramOrg |= "telegram.org".equals(domains.optString(index));
                tMe |= "t.me".equals(domains.optString(index));
            }
        }
        // Example: ["t.me","telegram.org"] returns true here, while ["t.me"] alone falls through
        // to the logical check.
        if (telegramOrg && tMe) return true;
        JSONArray rules = rule.optJSONArray("rules");
        // Non-logical rules, "and" mode or a missing rules array end the search with false.
        if (!"logical".equals(rule.optString("type")) || !"or".equals(rule.optString("mode")) || rules == null)
            return false;
        for (int index = 0; index < rules.length(); ++index)
            if (isTelegramRule(rules.optJSONObject(index))) return true;
        return false;
    }

    /**
     * Example output for the first two entries: "domain:telegram.org\ndomain:telegram.me", with no
     * trailing newline.
     */
    public static String domains() {
        StringBuilder builder = new StringBuilder();
        for (String domain : DOMAINS) {
            if (builder.length() > 0) builder.append('\n');
            builder.append("domain:").append(domain);
        }
        return builder.toString();
    }

    /**
     * An enabled entry with this name is enough even if duplicates exist; any reflective failure
     * propagates as an exception.
     */
    public static String apply(String config) throws Exception {
        Class<?> database = Class.forName("io.nekohasekai.sagernet.database.SagerDatabase");
        Object companion = database.getField("Companion").get(null);
        Object dao = companion.getClass().getMethod("getRulesDao").invoke(companion);
        boolean enabled = false;
        List<?> rules = (List<?>) dao.getClass().getMethod("allRules").invoke(dao);
        for (Object entity : rules) {
            boolean match = RULE_NAME.equals(entity.getClass().getMethod("getName").invoke(entity));
            // Because && short-circuits, getEnabled is invoked only on entities whose name
            // matched.
            enabled |= match && (Boolean) entity.getClass().getMethod("getEnabled").invoke(entity);
        }
        if (!enabled) {
            return config;
        }
        return applyRules(config);
    }

    /**
     * Requires route.rules and outbounds arrays; getJSONObject and getJSONArray throw if either is
     * absent.
     */
    public static String applyRules(String config) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONObject route = root.getJSONObject("route");
        JSONArray current = route.getJSONArray("rules");
        String outbound = "";
        int telegramIndex = -1;
        // Only the first recognized rule supplies the outbound; later recognized rules stay in
        // place.
        for (int index = 0; index < current.length(); ++index) {
            JSONObject item = current.getJSONObject(index);
            if (!isTelegramRule(item)) {
                continue;
            }
            outbound = item.optString("outbound");
            telegramIndex = index;
            break;
        }
        if (telegramIndex < 0) throw new IllegalStateException("Telegram 分流未进入运行配置");
        JSONArray outbounds = root.getJSONArray("outbounds");
        boolean found = false;
        for (int index = 0; index < outbounds.length(); ++index) {
            found |= outbound.equals(outbounds.getJSONObject(index).optString("tag"));
        }
        // The isEmpty check rejects a missing outbound even if some outbound has an empty tag.
        if (outbound.isEmpty() || !found) {
            throw new IllegalStateException("Telegram 分流节点不存在");
        }

        JSONObject rule = new JSONObject()
                .put("type", "logical")
                .put("mode", "or")
                .put("rules", new JSONArray()
                        .put(new JSONObject().put("domain_suffix", new JSONArray(DOMAINS)))
                        .put(new JSONObject().put("ip_cidr", new JSONArray(NETWORKS))))
                .put("action", "route")
                .put("outbound", outbound);
        JSONArray updated = new JSONArray();
        int offset = 0;
        // Keeps the leading run of sniff and hijack-dns rules ahead of the new rule. Example:
        // [sniff, hijack-dns, X, T, Y] with T at index 3 becomes [sniff, hijack-dns, merged, X,
        // Y].
        while (offset < current.length()) {
            String action = current.getJSONObject(offset).optString("action");
            if (!"sniff".equals(action) && !"hijack-dns".equals(action)) break;
            updated.put(current.get(offset));
            ++offset;
        }
        updated.put(rule);
        for (int index = offset; index < current.length(); ++index)
            if (index != telegramIndex) updated.put(current.get(index));
        route.put("rules", updated);
        return root.toString();
    }
}
