/*
 * Keeps node pins and routing rule outbounds attached to the same servers across a subscription
 * refresh, and records an update summary for each group. begin stores a snapshot of node id to
 * identity for a group in the shared before map, where identity is the share link without its
 * fragment. After the update, success calls preserve, which consumes that snapshot, matches
 * vanished old ids to new ids by identity, and moves pins and rule outbounds. success then runs
 * RoutingFallback.sanitize, saves the summary and time, and may show a toast. begin must run
 * before success for the same group; otherwise preserve does nothing.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 订阅更新前后按节点身份迁移置顶与分流引用，并记录更新摘要。
 */
public final class SubscriptionUpdates {
    /**
     * Maps group id to (old node id → identity). Entries are removed when consumed, and the whole
     * map is cleared once it grows past 64 groups.
     */
    static final java.util.Map<Long, java.util.Map<Long, String>> before =
            new java.util.concurrent.ConcurrentHashMap<>();
    static Context app() throws Exception {
        return (Context) Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt")
                .getMethod("getApp")
                .invoke(null);
    }

    /**
     * getMethod needs the exact public signature, so types must use primitive classes such as
     * long.class where the method takes primitives.
     */
    static Object call(Object object, String name, Class<?>[] types, Object... args)
            throws Exception {
        return object.getClass().getMethod(name, types).invoke(object, args);
    }

    /**
     * Calls a no-argument accessor on the database's static Companion object.
     */
    static Object dao(String method) throws Exception {
        var companion =
                Class.forName("io.nekohasekai.sagernet.database.SagerDatabase")
                        .getField("Companion")
                        .get(null);
        return call(companion, method, new Class[0]);
    }

    /**
     * Text after '#' is ignored, so nodes whose links differ only in the fragment count as the
     * same node. Null, meaning the node is never matched, when the link is empty or cannot be
     * produced.
     */
    static String identity(Object proxy) {
        try {
            var link = (String) call(proxy, "toStdLink", new Class[] {boolean.class}, false);
            if (link == null || link.isEmpty()) return null;
            var fragment = link.indexOf('#');
            return fragment >= 0 ? link.substring(0, fragment) : link;
        } catch (Exception ignored) {
            return null; // 无法生成分享链接的节点不参与匹配。
        }
    }

    /**
     * Any failure is logged and leaves no snapshot, so the later preserve for this group becomes a
     * no-op.
     */
    public static void begin(Object group) {
        // 更新前记录分组内各节点的身份。
        try {
            var group_id = ((Number) call(group, "getId", new Class[0])).longValue();
            var old = new java.util.HashMap<Long, String>();
            @SuppressWarnings("unchecked")
            var old_nodes =
                    (java.util.List<Object>)
                            call(dao("getProxyDao"), "getByGroup", new Class[] {long.class}, group_id);
            for (var proxy : old_nodes) {
                var node_identity = identity(proxy);
                if (node_identity != null)
                    old.put(((Number) call(proxy, "getId", new Class[0])).longValue(), node_identity);
            }
            // Clearing stops snapshots from updates that never finished from piling up, but it
            // also discards pending snapshots of other groups.
            if (before.size() > 64) before.clear();
            before.put(group_id, old);
        } catch (Exception e) {
            android.util.Log.e("SubscriptionUpdates", "Cannot snapshot node references", e);
        }
    }

    /**
     * Adds id to the list kept for identity, creating the list on first use.
     */
    static void append(
            java.util.Map<String, java.util.List<Long>> values, String identity, long id) {
        var list = values.get(identity);
        if (list == null) values.put(identity, list = new java.util.ArrayList<>());
        list.add(id);
    }

    static void preserve(
            Context context, long groupId, java.util.List<?> rules, Object ruleDao) throws Exception {
        // remove makes each snapshot single-use; a second success for the same group finds nothing
        // to migrate.
        var old = before.remove(groupId);
        if (old == null) return;
        var proxyDao = dao("getProxyDao");
        var old_by_identity = new java.util.HashMap<String, java.util.List<Long>>();
        var new_by_identity = new java.util.HashMap<String, java.util.List<Long>>();
        for (var old_node : old.entrySet()) append(old_by_identity, old_node.getValue(), old_node.getKey());
        @SuppressWarnings("unchecked")
        var new_nodes =
                (java.util.List<Object>)
                        call(proxyDao, "getByGroup", new Class[] {long.class}, groupId);
        for (var proxy : new_nodes) {
            var identity = identity(proxy);
            if (identity != null)
                append(new_by_identity, identity, ((Number) call(proxy, "getId", new Class[0])).longValue());
        }
        var pins = context.getSharedPreferences("node-pins", Context.MODE_PRIVATE);
        var editor = pins.edit();
        for (var old_node : old.entrySet()) {
            var old_id = old_node.getKey();
            var replacement = new_by_identity.get(old_node.getValue());
            // 只在新旧两侧身份都唯一时才能确定对应关系。
            if (replacement == null
                    || replacement.size() != 1
                    || old_by_identity.get(old_node.getValue()).size() != 1) continue;
            // 只迁移已不存在的旧节点。
            if (call(proxyDao, "getById", new Class[] {long.class}, old_id) != null) continue;
            // Example: old node 5 and new node 9 are the only nodes with a given identity, and
            // node 5 no longer exists. Then pin "node-5" moves to "node-9", and internal rules
            // with outbound 5 now point to 9.
            var replacement_id = replacement.get(0);
            var pinned = pins.getBoolean("node-" + old_id, false);
            if (pinned) editor.putBoolean("node-" + replacement_id, true).remove("node-" + old_id);
            for (var rule : rules) {
                if (!RoutingFallback.internal((String) call(rule, "getName", new Class[0]))) continue;
                if (((Number) call(rule, "getOutbound", new Class[0])).longValue() != old_id) continue;
                call(rule, "setOutbound", new Class[] {long.class}, replacement_id);
                // Each changed rule is saved right away, while pin changes wait for the single
                // apply after the loop.
                call(ruleDao, "updateRule", new Class[] {rule.getClass()}, rule);
            }
        }
        // SharedPreferences.apply writes asynchronously.
        editor.apply();
    }

    /**
     * Returns an empty string when no summary has been recorded for the group.
     */
    public static String summary(Context context, long groupId) {
        return context.getSharedPreferences("subscription-summary", Context.MODE_PRIVATE)
                .getString("group-" + groupId, "");
    }

    public static String counts(int added, int changed, int removed) {
        return "新增 " + added + " · 修改 " + changed + " · 删除 " + removed;
    }

    /**
     * preserve runs before sanitize, so rules already point at the replacement ids when sanitize
     * sees them. The disabled count is the drop in active internal rules across sanitize. Every
     * failure is logged and never thrown.
     */
    public static void success(
            Object group, java.util.List<?> added, java.util.Map<?, ?> changed,
            java.util.List<?> removed, boolean immediate) {
        try {
            var context = app();
            long groupId = ((Number) group.getClass().getMethod("getId").invoke(group)).longValue();
            var summary = counts(added.size(), changed.size(), removed.size());
            var companion =
                    Class.forName("io.nekohasekai.sagernet.database.SagerDatabase")
                            .getField("Companion")
                            .get(null);
            var ruleDao = companion.getClass().getMethod("getRulesDao").invoke(companion);
            var rules = (java.util.List<?>) ruleDao.getClass().getMethod("allRules").invoke(ruleDao);
            preserve(context, groupId, rules, ruleDao);
            int beforeCount = active(rules);
            RoutingFallback.sanitize(rules);
            int disabled = beforeCount - active(rules);
            if (disabled > 0) summary += " · 已关闭失效分流 " + disabled + " 项";
            context.getSharedPreferences("subscription-summary", Context.MODE_PRIVATE)
                    .edit()
                    .putString("group-" + groupId, summary)
                    .putLong("time-" + groupId, System.currentTimeMillis())
                    .apply();
            var message = "订阅更新完成：" + summary;
            // The toast is posted to the main looper because this method may run on another
            // thread; nothing is shown unless immediate is true.
            if (immediate)
                new Handler(Looper.getMainLooper())
                        .post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        } catch (Exception e) {
            // 摘要失败只记录日志，不影响更新结果。
            android.util.Log.e("SubscriptionUpdates", "Cannot record subscription update summary", e);
        }
    }

    /**
     * Counts rules whose name passes RoutingFallback.internal and that are enabled.
     */
    static int active(java.util.List<?> rules) throws Exception {
        int count = 0;
        for (var rule : rules) {
            if (RoutingFallback.internal((String) rule.getClass().getMethod("getName").invoke(rule))
                    && (boolean) rule.getClass().getMethod("getEnabled").invoke(rule)) count++;
        }
        return count;
    }

}
