/*
 * Rewrites a JSON routing config so that the suffixes in DOMAINS go to a proxy outbound. apply
 * asks proxyTag for a target tag. It then leaves the config alone if no tag qualifies, or if a
 * rule for that tag already lists every suffix (checked by containsAll). Otherwise it builds a new
 * domain_suffix rule and places it after any leading sniff or hijack-dns rules. applyRuntime wraps
 * apply so that any parse or shape error gives back the input string.
 */
package io.nekohasekai.sagernet.ui;

import org.json.JSONArray;
import org.json.JSONObject;

/** Adds a rule that sends the built-in domains to the proxy outbound, unless an equivalent rule already exists. */
public final class BuiltinDomainRouting {
    private static final String[] DOMAINS = {"gvt1-cn.com", "gvt1.com"};

    public static String applyRuntime(String config) {
        try {
            return apply(config);
        } catch (Exception ignored) {
            // Any exception, such as malformed JSON or a rules entry that is not an object, falls
            // back to the unmodified config.
            return config;
        }
    }

    public static String apply(String config) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONObject route = root.optJSONObject("route");
        // With no route section there is nothing to insert into, so the original string is
        // returned as given, not reserialized.
        if (route == null) return config;
        JSONArray rules = route.optJSONArray("rules");
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (rules == null || outbounds == null) return config;

        String proxy = proxyTag(root, outbounds);
        if (proxy.isEmpty()) return config;
        // A rule counts as equivalent only when its outbound equals the chosen tag exactly and its
        // domain_suffix holds both suffixes; extra suffixes in it are allowed.
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (proxy.equals(rule.optString("outbound")) && containsAll(rule)) return config;
        }
        JSONArray domains = new JSONArray();
        for (String domain : DOMAINS) domains.put(domain);
        JSONObject rule = new JSONObject()
                .put("domain_suffix", domains)
                .put("outbound", proxy);
        // Keep existing control rules at the top. Insert before ordinary routing.
        JSONArray ordered = new JSONArray();
        // Only the leading run of sniff and hijack-dns rules is kept ahead: [sniff, hijack-dns, A,
        // sniff] becomes [sniff, hijack-dns, new, A, sniff].
        int index = 0;
        while (index < rules.length()) {
            String action = rules.getJSONObject(index).optString("action");
            if ("sniff".equals(action) || "hijack-dns".equals(action)) {
                ordered.put(rules.get(index)); index++;
            } else break;
        }
        ordered.put(rule);
        for (; index < rules.length(); index++) ordered.put(rules.get(index));
        // Replacing the array inside route changes root, which is then serialized whole.
        route.put("rules", ordered);
        return root.toString();
    }

    /**
     * Prefers an outbound tagged exactly "proxy". Failing that, it uses route.final, but only if
     * some outbound with that tag has a type other than direct or block; final "x" on a direct
     * outbound yields "". An empty result means no usable target.
     */
    private static String proxyTag(JSONObject root, JSONArray outbounds) throws Exception {
        for (int i = 0; i < outbounds.length(); i++) {
            if ("proxy".equals(outbounds.getJSONObject(i).optString("tag"))) return "proxy";
        }
        // getJSONObject cannot fail here because apply has already checked that route exists.
        String fallback = root.getJSONObject("route").optString("final");
        if (fallback.isEmpty()) return "";
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (!fallback.equals(outbound.optString("tag"))) continue;
            String type = outbound.optString("type");
            if (!"direct".equals(type) && !"block".equals(type)) return fallback;
        }
        return "";
    }

    private static boolean containsAll(JSONObject rule) {
        JSONArray values = rule.optJSONArray("domain_suffix");
        if (values == null) return false;
        // Each suffix needs an exact string match somewhere in the array; containment in a longer
        // entry does not count.
        for (String domain : DOMAINS) {
            boolean found = false;
            for (int i = 0; i < values.length(); i++) {
                if (domain.equals(values.optString(i))) { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

}
