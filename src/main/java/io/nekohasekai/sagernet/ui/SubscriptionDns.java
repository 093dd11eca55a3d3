/*
 * Converts the DNS section of a subscription group's description into a DNS block of servers,
 * rules and final, and merges it into a generated config. stage parses and checks the text for one
 * group id and holds the result in memory. commit must follow it to write the result to
 * SharedPreferences and, through SubscriptionDnsFile, to a file. apply later reads that file by
 * group id and calls merge, which prefixes each imported tag with PREFIX so imported servers
 * cannot clash with base tags. Groups are reached by reflection, so any object with the needed
 * getters works.
 */
package io.nekohasekai.sagernet.ui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订阅分组 DNS：从分组描述中提取 DNS，保存时先由 {@link #stage(Object, String)} 暂存、
 * {@link #commit(Object)} 再写入 SharedPreferences 与文件（键 = 分组 ID）；
 * {@link #apply(String, Object)} 把分组自己的 DNS 合并进配置。
 */
public final class SubscriptionDns {

    /**
     * Prepended to every imported server tag and to every reference to one; fixResolves also uses
     * it to tell that dns.final came from a group.
     */
    private static final String PREFIX = "subscription-dns-";

    /**
     * Result staged for one group: the converted DNS and the raw unsupported section. When both
     * are null, commit removes both stored keys.
     */
    private static final class PendingDns {
        final String dns; // 提取出的 DNS JSON；null 表示无 DNS
        final String unsupported; // 格式不支持、未应用的 dns 字段 JSON；null = 无

        PendingDns(String dns, String unsupported) {
            this.dns = dns;
            this.unsupported = unsupported;
        }
    }

    // 当前编辑会话暂存的 DNS，按分组 ID；commit 时落盘。
    private static final java.util.Map<Long, PendingDns> pending = new java.util.HashMap<>();

    /**
     * Fetches the application Context by calling the static getApp on UtilsKt through reflection;
     * any lookup failure propagates to the caller's wrapper.
     */
    private static android.content.Context context() throws Exception {
        return (android.content.Context) Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt")
                .getMethod("getApp").invoke(null);
    }

    /**
     * The group must expose getId returning a Number, or the reflective call throws and the caller
     * turns it into IllegalStateException.
     */
    private static long id(Object group) throws Exception {
        return ((Number) group.getClass().getMethod("getId").invoke(group)).longValue();
    }

    /** 把描述里的 DNS 暂存起来（不落盘），等保存成功后再 commit。 */
    public static void stage(Object group, String text) {
        try {
            long id = id(group);
            String dns = null;
            String unsupported = null;
            try {
                // extract returns null when the text holds no DNS section, which stages "no DNS"
                // so that commit clears the stored value.
                dns = extract(text);
                if (dns != null) {
                    // 真正校验合并，避免把不合法的 DNS 存成可保存状态。
                    merge("{\"dns\":{\"servers\":[],\"rules\":[]}}", dns);
                }
            } catch (Exception e) {
                // DNS 格式不支持：不应用，但把 dns 字段原文记作「未应用 DNS」。
                dns = null;
                // Parses the text again only to keep the raw dns object. If parsing fails or no
                // dns object exists, "{}" still records that something unsupported was present.
                try {
                    JSONObject root = load(text);
                    JSONObject subDns = root == null ? null : root.optJSONObject("dns");
                    unsupported = subDns == null ? "{}" : subDns.toString();
                } catch (Exception ignore) {
                    unsupported = "{}";
                }
            }
            // A later stage for the same id replaces the earlier one. The lock guards the static
            // HashMap shared by stage and commit.
            synchronized (pending) {
                pending.put(id, new PendingDns(dns, unsupported));
            }
        } catch (Exception e) {
            // Extraction errors are caught inside, so only the reflective id lookup reaches this
            // point.
            throw new IllegalStateException("读取订阅分组失败", e);
        }
    }

    /** 保存成功后调用：把暂存的 DNS 真正写入 SharedPreferences 和文件。 */
    public static void commit(Object group) {
        try {
            long id = id(group);
            PendingDns stagedDns;
            synchronized (pending) {
                // Removing the entry means each staged value is committed at most once; commit
                // with nothing staged does nothing.
                stagedDns = pending.remove(Long.valueOf(id));
            }
            if (stagedDns != null) {
                android.content.SharedPreferences prefs =
                        context().getSharedPreferences("subscription_dns", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor ed = prefs.edit();
                String key = Long.toString(id);
                // Example: group 7 with converted DNS and no unsupported section stores key "7"
                // and removes "unapplied_7".
                if (stagedDns.dns == null) {
                    ed.remove(key);
                } else {
                    ed.putString(key, stagedDns.dns);
                }
                if (stagedDns.unsupported == null) {
                    ed.remove("unapplied_" + key);
                } else {
                    ed.putString("unapplied_" + key, stagedDns.unsupported);
                }
                // 同步 commit，写盘失败即报错。
                if (!ed.commit()) throw new IllegalStateException("保存失败");
                // 同时写入文件。
                SubscriptionDnsFile.write(context(), key, stagedDns.dns);
            }
        } catch (Exception e) {
            throw new IllegalStateException("保存订阅 DNS 失败", e);
        }
    }

    /** 应用全局设置后，把该分组自己的 DNS 合并进去；分组没有 DNS 时返回应用全局设置后的结果。 */
    public static String apply(String baseConfig, Object group) {
        try {
            String merged = MundoCore.applyToConfig(baseConfig, group);
            // The key comes from getGroupId, so it must equal the getId value that commit used, or
            // no stored DNS is found.
            long gid = ((Number) group.getClass().getMethod("getGroupId").invoke(group)).longValue();
            String subDns = SubscriptionDnsFile.read(context(), Long.toString(gid));
            // With no stored DNS, the result is just the global-settings output.
            if (subDns == null) return merged;
            return merge(merged, subDns);
        } catch (Exception e) {
            throw new IllegalStateException("应用订阅 DNS 失败：" + e.getMessage(), e);
        }
    }

    /**
     * 分组带自有 DNS（dns.final 以 subscription-dns- 开头）时，把路由里
     * server 为 dns-remote、且只含 action/server/strategy 字段的 resolve 规则
     * 改为指向该 final 服务器。带其他条件的规则不动。
     */
    public static String fixResolves(String config) {
        // Example: with final "subscription-dns-main", the rule
        // {"action":"resolve","server":"dns-remote"} gets server "subscription-dns-main", while a
        // rule that also has a "domain" key is left alone. A final chosen by splitFinal has no
        // prefix, so it leaves the config unchanged.
        try {
            JSONObject root = new JSONObject(config);
            JSONObject dns = root.optJSONObject("dns");
            if (dns == null) return config;
            String finalServer = dns.optString("final");
            if (!finalServer.startsWith(PREFIX)) return config; // 该分组无自带 DNS：不碰
            JSONObject route = root.optJSONObject("route");
            JSONArray rules = route == null ? null : route.optJSONArray("rules");
            if (rules == null) return config;
            // Rules are edited in place inside root, so the serialized root carries the changes.
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                if (rule == null) continue;
                if (!"resolve".equals(rule.optString("action"))) continue;
                if (!"dns-remote".equals(rule.optString("server"))) continue;
                boolean onlyBase = true;
                java.util.Iterator<String> ks = rule.keys();
                while (ks.hasNext()) {
                    String k = ks.next();
                    if (!(k.equals("action") || k.equals("server") || k.equals("strategy"))) {
                        onlyBase = false;
                    }
                }
                if (!onlyBase) continue;
                rule.put("server", finalServer);
            }
            // Only this path re-serializes; every early return gives back the input string
            // unchanged.
            return root.toString();
        } catch (Exception e) {
            throw new IllegalStateException("更新解析服务器失败", e);
        }
    }

    // 对象里是否只有给定字段
    private static void checkKeys(JSONObject o, String... allowed) throws Exception {
        // Throws at the first key that is not allowed, naming that key, which stage then records
        // as unsupported.
        Set<String> set = new HashSet<>(Arrays.asList(allowed));
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (!set.contains(k)) throw new Exception("暂不支持字段 " + k);
        }
    }

    // 解析描述为 JSON 对象：JSON 用 JSONObject；YAML 需同时含 proxies: 与 dns: 才用 SnakeYAML。
    private static JSONObject load(String text) throws Exception {
        // Trimming only serves the JSON check. The YAML test looks for both substrings anywhere in
        // the raw text, not only as top-level keys. Text matching neither test yields null.
        String t = text.trim();
        if (t.startsWith("{")) return new JSONObject(t);
        if (text.contains("proxies:") && text.contains("dns:")) {
            Class<?> yamlCls = Class.forName("org.yaml.snakeyaml.Yaml");
            Class<?> baseCls = Class.forName("org.yaml.snakeyaml.constructor.BaseConstructor");
            Object yaml = yamlCls.getConstructor(baseCls).newInstance(yamlConstructor());
            Object data = yamlCls.getMethod("load", String.class).invoke(yaml, text);
            // A YAML document whose top level is a list or a scalar has no dns object, so it is
            // treated like having no DNS.
            if (!(data instanceof Map)) return null;
            return new JSONObject((Map<?, ?>) data);
        }
        return null;
    }

    // 只构造标准 YAML 类型（Map / List / 标量）的 SnakeYAML 构造器。
    private static Object yamlConstructor() throws Exception {
        // Uses the constructor that takes LoaderOptions, and falls back to the no-argument
        // constructor when that class or constructor is absent from the SnakeYAML on the
        // classpath.
        Class<?> safeCls = Class.forName("org.yaml.snakeyaml.constructor.SafeConstructor");
        try {
            Class<?> optCls = Class.forName("org.yaml.snakeyaml.LoaderOptions");
            return safeCls.getConstructor(optCls).newInstance(optCls.getConstructor().newInstance());
        } catch (NoSuchMethodException | ClassNotFoundException e) {
            return safeCls.getConstructor().newInstance();
        }
    }

    // 从描述（JSON / Clash YAML）提取 DNS 并转成 sing-box 格式。
    // 无 DNS 字段返回 null；格式认得但有暂不支持的字段抛异常。
    public static String extract(String text) throws Exception {
        JSONObject root;
        try {
            // Malformed JSON counts as "no DNS". Other load errors, such as YAML failures,
            // propagate to stage.
            root = load(text);
        } catch (JSONException e) {
            return null;
        }
        if (root == null) return null;
        JSONObject dns = root.optJSONObject("dns");
        if (dns == null) return null;
        // The proxies key is checked first, so a document with both proxies and outbounds is
        // converted by clash.
        if (root.has("proxies")) return clash(dns).toString(); // Clash
        if (root.has("outbounds")) {                           // sing-box JSON
            checkKeys(dns, "servers", "rules", "final", "strategy",
                    "disable_cache", "disable_expire", "independent_cache",
                    "reverse_mapping", "client_subnet");
            JSONArray servers = dns.optJSONArray("servers");
            if (servers == null || servers.length() == 0) throw new Exception("DNS servers 为空");
            // The JSON form passes through unchanged. Tag and reference checks are left to merge,
            // which stage runs right after.
            return dns.toString();
        }
        return null;
    }

    private static JSONObject clash(JSONObject dns) throws Exception {
        // A missing enable counts as true. {"disabled":true} makes merge return the base
        // untouched.
        if (!dns.optBoolean("enable", true)) return new JSONObject().put("disabled", true);
        checkKeys(dns, "enable", "nameserver", "nameserver-policy", "ipv6");
        JSONArray nameserver = dns.optJSONArray("nameserver");
        // Exactly one nameserver is accepted; zero or several are rejected.
        if (nameserver == null || nameserver.length() != 1)
            throw new Exception("Clash nameserver 目前需要且只能包含一个服务器");
        String main = nameserver.getString(0);
        if (main.contains("#") || main.startsWith("system") || main.startsWith("dhcp://"))
            throw new Exception("不支持的 Clash DNS 地址");

        JSONObject out = new JSONObject();
        // The main server resolves its own address through the base's dns-direct server.
        JSONArray servers = new JSONArray().put(new JSONObject()
                .put("tag", "main").put("address", main).put("address_resolver", "dns-direct"));
        JSONArray rules = new JSONArray();
        JSONObject policy = dns.optJSONObject("nameserver-policy");
        if (policy != null) {
            int index = 0;
            for (Iterator<String> it = policy.keys(); it.hasNext(); ) {
                String domain = it.next();
                Object value = policy.get(domain);
                if (value instanceof JSONArray) {
                    JSONArray a = (JSONArray) value;
                    if (a.length() != 1) throw new Exception("DNS 策略包含多个服务器");
                    value = a.getString(0);
                }
                if (!(value instanceof String) || ((String) value).contains("#")
                        || domain.startsWith("geosite:") || domain.startsWith("rule-set:"))
                    throw new Exception("不支持的 DNS 策略 " + domain);
                String tag = "policy-" + index++;
                servers.put(new JSONObject().put("tag", tag).put("address", value)
                        .put("address_resolver", "dns-direct"));
                JSONObject rule = new JSONObject().put("server", tag);
                if (domain.startsWith("+.")) rules.put(rule.put("domain_suffix", new JSONArray().put(domain.substring(2))));
                else if (domain.contains("*")) throw new Exception("不支持的 DNS 通配符 " + domain);
                else rules.put(rule.put("domain", new JSONArray().put(domain)));
            }
        }
        // final is always "main", so merge never takes its splitFinal path for converted YAML.
        out.put("servers", servers).put("rules", rules).put("final", "main");
        // ipv6:false maps to ipv4_only. A missing ipv6 leaves strategy unset.
        if (dns.has("ipv6") && !dns.optBoolean("ipv6")) out.put("strategy", "ipv4_only");
        return out;
    }

    // 重写 rule：server 加前缀；含 rule_set 或 outbound 字段直接拒绝。
    private static void rewriteRule(JSONObject rule, Set<String> tags) throws Exception {
        // Mutates its argument, so callers pass copies. It recurses into nested "rules", and a
        // nested rule without a server is only checked for rule_set and outbound.
        if (rule.has("rule_set") || rule.has("outbound"))
            throw new Exception("DNS 规则引用了未导入的规则集或出口");
        if (rule.has("server")) {
            String server = rule.getString("server");
            if (!tags.contains(server)) throw new Exception("找不到 DNS 服务器 " + server);
            rule.put("server", PREFIX + server);
        }
        JSONArray rules = rule.optJSONArray("rules");
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) {
                rewriteRule(rules.getJSONObject(i), tags);
            }
        }
    }

    // 把分组 DNS（groupDns）合并进配置（base），重写 tag/引用加前缀，返回新 JSON。
    public static String merge(String base, String groupDns) throws Exception {
        // The base must hold dns.servers, or getJSONObject or getJSONArray throws. dns.rules is
        // optional and created below.
        JSONObject subset = new JSONObject(groupDns);
        if (subset.optBoolean("disabled", false)) return base; // DNS 已禁用：不改底 DNS
        JSONObject root = new JSONObject(base);
        JSONObject dns = root.getJSONObject("dns");
        JSONArray subServers = subset.getJSONArray("servers");
        JSONArray dnsServers = dns.getJSONArray("servers");

        // 第一遍：收齐分组 DNS 服务器 tag，校验非空、不重复。
        Set<String> tags = new HashSet<>();
        // Collecting every tag first lets a server refer to one listed after it.
        for (int i = 0; i < subServers.length(); i++) {
            String tag = subServers.getJSONObject(i).optString("tag");
            if (tag.isEmpty() || !tags.add(tag)) throw new Exception("DNS 服务器标签为空或重复");
        }

        // 第二遍：重写引用、追加到 servers。
        for (int i = 0; i < subServers.length(); i++) {
            // Works on a copy, so the parsed subset stays unprefixed for the tag lookups that
            // follow.
            JSONObject server = new JSONObject(subServers.getJSONObject(i).toString());
            server.put("tag", PREFIX + server.getString("tag"));
            String resolver = server.optString("address_resolver");
            // dns-direct names a base server, so it keeps its name without a prefix.
            if (!resolver.isEmpty() && !resolver.equals("dns-direct")) {
                if (!tags.contains(resolver)) throw new Exception("找不到 DNS 解析器 " + resolver);
                server.put("address_resolver", PREFIX + resolver);
            }
            // domain_resolver may be a plain tag or an object whose server field holds the tag;
            // both forms are checked and prefixed.
            Object domainResolver = server.opt("domain_resolver");
            if (domainResolver instanceof String) {
                String dr = (String) domainResolver;
                if (!tags.contains(dr)) throw new Exception("找不到 DNS 解析器 " + dr);
                server.put("domain_resolver", PREFIX + dr);
            } else if (domainResolver instanceof JSONObject) {
                JSONObject dr = (JSONObject) domainResolver;
                String drTag = dr.optString("server");
                if (!tags.contains(drTag)) throw new Exception("找不到 DNS 解析器 " + drTag);
                dr.put("server", PREFIX + drTag);
            }
            String detour = server.optString("detour");
            // Only the outbounds direct, proxy and bypass are allowed, and they are kept without a
            // prefix.
            if (!detour.isEmpty() &&
                    !(detour.equals("direct") || detour.equals("proxy") || detour.equals("bypass")))
                throw new Exception("DNS 引用了未导入的出口 " + detour);
            dnsServers.put(server);
        }

        JSONArray baseRules = dns.optJSONArray("rules");
        if (baseRules == null) {
            baseRules = new JSONArray();
            dns.put("rules", baseRules);
        }
        JSONArray subRules = subset.optJSONArray("rules");
        if (subRules != null && subRules.length() > 0) {
            JSONArray newRules = new JSONArray();
            boolean injected = false;
            for (int i = 0; i < baseRules.length(); i++) {
                JSONObject rule = baseRules.getJSONObject(i);
                // Imported rules go right before the first base rule that uses dns-fake. Example:
                // base [A, B(dns-fake), C] becomes [A, s1, s2, B, C].
                if (!injected && "dns-fake".equals(rule.optString("server"))) {
                    for (int j = 0; j < subRules.length(); j++) {
                        JSONObject sub = new JSONObject(subRules.getJSONObject(j).toString());
                        rewriteRule(sub, tags); // 重写规则引用的服务器
                        newRules.put(sub);
                    }
                    injected = true;
                }
                newRules.put(rule);
            }
            // Without a dns-fake rule, the imported rules are appended after all base rules.
            if (!injected) {
                for (int i = 0; i < subRules.length(); i++) {
                    JSONObject sub = new JSONObject(subRules.getJSONObject(i).toString());
                    rewriteRule(sub, tags);
                    newRules.put(sub);
                }
            }
            dns.put("rules", newRules);
        }

        // 未设 final：有规则时用 splitFinal 的结果（不加前缀），否则取第一个服务器。
        String finalOut = subset.optString("final");
        if (finalOut.isEmpty()) {
            // The split final stays unprefixed; the strategy and cache fields below still apply.
            finalOut = SubscriptionDnsFile.splitFinal(subset);
            // This relies on subServers having at least one entry. Example: tags [a, b] with no
            // rules give final "subscription-dns-a".
            if (finalOut != null) {
                dns.put("final", finalOut);
            } else {
                dns.put("final", PREFIX + subServers.getJSONObject(0).getString("tag"));
            }
        } else {
            // A named final must be one of the imported tags, and it is stored with the prefix.
            if (!tags.contains(finalOut)) throw new Exception("找不到最终 DNS 服务器 " + finalOut);
            dns.put("final", PREFIX + finalOut);
        }

        // 全局字段以这里为准
        for (String key : Arrays.asList("strategy", "disable_cache", "disable_expire",
                "independent_cache", "reverse_mapping", "client_subnet")) {
            // Each key the group sets replaces the base value; keys it omits keep the base value.
            if (subset.has(key)) dns.put(key, subset.get(key));
        }
        return root.toString();
    }
}
