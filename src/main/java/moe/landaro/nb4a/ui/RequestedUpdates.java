/*
 * Rewrites a proxy configuration JSON string so that a provider domain and a fixed domain list go
 * through the proxy outbound. Selected app packages and the China domain and IP rule sets go
 * through a bypass outbound, and each China IP rule is preceded by a DNS resolve step. Two
 * settings flags then strip China rule sets that are switched off. The rule list is rebuilt into
 * new arrays in several passes: insertRule places rules after any leading sniff, resolve or
 * hijack-dns actions, and chinaResolve picks the DNS server for the resolve steps. The class also
 * reorders proxy entities by latency and persists that order, and builds the confirm and URL-test
 * dialogs from the shared column, button and show helpers.
 */
package moe.landaro.nb4a.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linjiajia.top.R;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.database.SagerDatabase;
import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RequestedUpdates {
    private static final String BYPASS_TAG = "bypass";
    private static final String CLASH_API = "clash_api";
    private static final String PROXY_TAG = "proxy";
    private static final String DIRECT_TAG = "direct";
    private static final String EXTERNAL_CONTROLLER = "external_controller";
    private static final String CHINA_DOMAIN_RULE_SET = "geosite:cn";
    private static final String CHINA_IP_V4_RULE_SET = "cn-ip-v4";
    private static final String CHINA_IP_V6_RULE_SET = "cn-ip-v6";
    private static final String CHINA_IP_RULE_SET = "geoip:cn";
    private static final String PROXY_DOMAIN = "provider.example";

    /**
     * Returns a new array with rule placed before the element at index, so an index equal to the
     * length appends; e.g. [a, b] with index 1 gives [a, rule, b]. An index outside 0..length
     * leaves rule out. The existing array is left as it was, so callers must keep the returned
     * one.
     */
    private static JSONArray insertRule(
            JSONArray existing,
            int index,
            JSONObject rule
    ) throws Exception {
        var built = new JSONArray();
        for (var position = 0; position <= existing.length(); position++) {
            if (position == index) {
                built.put(rule);
            }
            if (position < existing.length()) {
                built.put(existing.get(position));
            }
        }
        return built;
    }

    /**
     * Builds a resolve action for the DNS server that China rules use. The server is dns-remote
     * when any server carries that tag, wherever it sits in the list, and dns-direct otherwise;
     * that server's non-empty strategy is copied. E.g. servers tagged dns-direct and dns-remote
     * (strategy S) give {action: resolve, server: dns-remote, strategy: S}. Returns null when dns
     * or its servers array is absent, or when no server has the chosen tag.
     */
    private static JSONObject chinaResolve(
            JSONObject config
    ) throws Exception {
        var dns = config.optJSONObject("dns");
        var servers = dns == null ? null : dns.optJSONArray("servers");
        if (servers == null) return null;
        var chinaDns = "dns-direct";
        for (var index = 0; index < servers.length(); index++) {
            if ("dns-remote".equals(servers.getJSONObject(index).optString("tag"))) {
                chinaDns = "dns-remote";
            }
        }
        for (var index = 0; index < servers.length(); index++) {
            var server = servers.getJSONObject(index);
            if (!chinaDns.equals(server.optString("tag"))) continue;
            var resolve = new JSONObject().put("action", "resolve").put("server", chinaDns);
            var strategy = server.optString("strategy");
            if (!strategy.isEmpty()) resolve.put("strategy", strategy);
            return resolve;
        }
        return null;
    }

    /**
     * Sorts a copy of the list by ping ascending; any entity whose status is not 1 or whose ping
     * is negative counts as MAX_VALUE and sinks to the end. It then renumbers userOrder 1, 2, 3…
     * and saves every entity through the proxy DAO. E.g. pings 120 (status 1), 40 (status 1), 30
     * (status 2) sort to 40, 120, 30. Collections.sort is stable, so equal keys, including all
     * failed entries, keep their input order. The caller's list itself is not reordered.
     */
    public static List<ProxyEntity> sortResults(List<ProxyEntity> entities) {
        var results = new ArrayList<>(entities);
        Collections.sort(results, (left, right) -> Integer.compare(
                left.getStatus() == 1 && left.getPing() >= 0 ? left.getPing() : Integer.MAX_VALUE,
                right.getStatus() == 1 && right.getPing() >= 0 ? right.getPing() : Integer.MAX_VALUE));
        var order = 1L;
        for (var entity : results) entity.setUserOrder(order++);
        SagerDatabase.Companion.getProxyDao().updateProxy(results);
        return results;
    }

    /**
     * Takes both bypass switches from the stored chinaDomainBypass and chinaIpBypass settings.
     */
    public static String routeDomain(String content) {
        return routeDomain(content,
                LocalAppearanceSettings.enabled("chinaDomainBypass"),
                LocalAppearanceSettings.enabled("chinaIpBypass"));
    }

    /**
     * Any parse or JSON access failure is wrapped in IllegalArgumentException, so callers get
     * either the fully rewritten config or an exception.
     */
    public static String routeDomain(String content, boolean chinaDomainBypass, boolean chinaIpBypass) {
        try {
            var json = new JSONObject(content);
            var rawOutbounds = json.optJSONArray("outbounds");
            var outboundFound = false;
            if (rawOutbounds != null) {
                for (var index = 0; index < rawOutbounds.length(); index++) {
                    if (PROXY_TAG.equals(rawOutbounds.getJSONObject(index).optString("tag"))) outboundFound = true;
                }
            }
            // Every rule added below targets the proxy tag, so a config without that outbound is
            // returned as the original string.
            if (!outboundFound) return content;
            var experimental = json.optJSONObject("experimental");
            if (experimental == null) experimental = new JSONObject();
            var clashApi = experimental.optJSONObject(CLASH_API);
            if (clashApi == null) clashApi = new JSONObject();
            // With the Clash API setting off, only the external controller entry is removed; the
            // clash_api object is still kept, or created empty.
            if (!DataStore.INSTANCE.getEnableClashAPI()) {
                clashApi.remove(EXTERNAL_CONTROLLER);
            }
            experimental.put(CLASH_API, clashApi);
            json.put("experimental", experimental);
            var route = json.optJSONObject("route");
            if (route == null) route = new JSONObject();
            route.put("find_process", true);
            var outbounds = json.optJSONArray("outbounds");
            var hasBypass = false;
            var hasDirect = false;
            if (outbounds != null) {
                for (var index = 0; index < outbounds.length(); index++) {
                    var tag = outbounds.getJSONObject(index).optString("tag");
                    hasBypass |= BYPASS_TAG.equals(tag);
                    hasDirect |= DIRECT_TAG.equals(tag);
                }
            }
            // Bypass outbound preference: an existing bypass tag, else direct, else a new
            // direct-type outbound tagged bypass appended to outbounds.
            var bypassTag = hasBypass ? BYPASS_TAG : hasDirect ? DIRECT_TAG : null;
            if (bypassTag == null && outbounds != null) {
                outbounds.put(new JSONObject().put("type", DIRECT_TAG).put("tag", BYPASS_TAG));
                bypassTag = BYPASS_TAG;
            }
            var rules = route.optJSONArray("rules");
            var built = new JSONArray();
            var proxyRule = new JSONObject();
            proxyRule.put("domain_suffix", new JSONArray().put(PROXY_DOMAIN));
            proxyRule.put("outbound", PROXY_TAG);
            proxyRule.put("action", "route");
            var chinaDomainRule = false;
            var chinaIpRule = false;
            var mainRuleInserted = false;
            // Copies each existing rule into built, in order, rewriting some in place and
            // inserting extra rules along the way.
            if (rules != null) {
                for (var index = 0; index < rules.length(); index++) {
                    var rule = rules.getJSONObject(index);
                    var action = rule.optString("action");
                    // A resolve rule aimed at dns-direct is pointed at the server chosen by
                    // chinaResolve, which may be dns-remote.
                    if ("resolve".equals(action) && "dns-direct".equals(rule.optString("server"))) {
                        var replacement = chinaResolve(json);
                        // Only the server is redirected; the rule keeps its conditions and its own
                        // strategy, and takes the server's strategy when it has none.
                        if (replacement != null) {
                            rule.put("server", replacement.get("server"));
                            if (!rule.has("strategy") && replacement.has("strategy")) {
                                rule.put("strategy", replacement.get("strategy"));
                            }
                        }
                    }
                    // The provider rule goes right before the first rule that is not a sniff,
                    // resolve or hijack-dns action, so those steps still run first; e.g. [sniff,
                    // hijack-dns, R] becomes [sniff, hijack-dns, proxyRule, R].
                    var hijack = "sniff".equals(action) || "resolve".equals(action) || "hijack-dns".equals(action);
                    if (!mainRuleInserted && !hijack) {
                        built.put(proxyRule);
                        mainRuleInserted = true;
                    }
                    // rule_set may be a single tag string or an array; both forms are checked, and
                    // the flags record whether the config already routes China domains or China
                    // IPs.
                    var ruleSet = rule.opt("rule_set");
                    var cnIp = CHINA_IP_RULE_SET.equals(ruleSet) || CHINA_IP_V4_RULE_SET.equals(ruleSet)
                            || CHINA_IP_V6_RULE_SET.equals(ruleSet);
                    chinaDomainRule |= CHINA_DOMAIN_RULE_SET.equals(ruleSet);
                    if (ruleSet instanceof JSONArray rawRuleSet) {
                        for (var item = 0; item < rawRuleSet.length(); item++) {
                            var tag = rawRuleSet.optString(item);
                            if (CHINA_IP_RULE_SET.equals(tag) || CHINA_IP_V4_RULE_SET.equals(tag)
                                    || CHINA_IP_V6_RULE_SET.equals(tag)) cnIp = true;
                            if (CHINA_DOMAIN_RULE_SET.equals(tag)) chinaDomainRule = true;
                        }
                    }
                    chinaIpRule |= cnIp;
                    // A combined geoip:cn reference is expanded to the v4 and v6 pair in either
                    // form, e.g. [geoip:cn, X] becomes [cn-ip-v4, cn-ip-v6, X]. A resolve step is
                    // put directly before the rule, so the destination is resolved through the
                    // chosen DNS server before the IP match.
                    if (cnIp) {
                        if (CHINA_IP_RULE_SET.equals(ruleSet)) {
                            rule.put("rule_set", new JSONArray().put(CHINA_IP_V4_RULE_SET).put(CHINA_IP_V6_RULE_SET));
                        }
                        if (ruleSet instanceof JSONArray rawRuleSet) {
                            var expanded = new JSONArray();
                            for (var item = 0; item < rawRuleSet.length(); item++) {
                                var tag = rawRuleSet.getString(item);
                                if (CHINA_IP_RULE_SET.equals(tag)) {
                                    expanded.put(CHINA_IP_V4_RULE_SET).put(CHINA_IP_V6_RULE_SET);
                                } else {
                                    expanded.put(tag);
                                }
                            }
                            rule.put("rule_set", expanded);
                        }
                        var replacement = chinaResolve(json);
                        if (replacement != null) built.put(replacement);
                    }
                    built.put(rule);
                }
            }
            // index stops at the first rule that is not sniff, resolve or hijack-dns, which is
            // where missing China rules go; with built = [sniff, proxyRule, R], index is 1.
            if (bypassTag != null) {
                var index = 0;
                while (index < built.length()) {
                    var action = built.getJSONObject(index).optString("action");
                    if (!"sniff".equals(action) && !"resolve".equals(action) && !"hijack-dns".equals(action)) break;
                    index++;
                }
                // Added only when no existing rule referenced geosite:cn; index is advanced so the
                // IP rules land after it, keeping the domain match ahead of the IP match.
                if (!chinaDomainRule) {
                    var chinaRule = new JSONObject();
                    chinaRule.put("rule_set", CHINA_DOMAIN_RULE_SET);
                    chinaRule.put("outbound", bypassTag);
                    built = insertRule(built, index, chinaRule);
                    index++;
                }
                // When no China IP rule exists, a resolve step (if a DNS server was found) and
                // then a v4/v6 IP rule are inserted, in that order, after the domain rule.
                if (!chinaIpRule) {
                    var replacement = chinaResolve(json);
                    if (replacement != null) {
                        built = insertRule(built, index, replacement);
                        index++;
                    }
                    var ipRule = new JSONObject();
                    ipRule.put("rule_set", new JSONArray().put(CHINA_IP_V4_RULE_SET).put(CHINA_IP_V6_RULE_SET));
                    ipRule.put("outbound", bypassTag);
                    built = insertRule(built, index, ipRule);
                }
                // Declares the rule sets the rules may now reference; geosite:cn and geoip:cn are
                // added only if missing, as local binary entries whose path is the tag itself.
                var ruleSets = route.optJSONArray("rule_set");
                if (ruleSets == null) ruleSets = new JSONArray();
                var hasChinaDomainSet = false;
                var hasChinaIpSet = false;
                var hasChinaIpV4Set = false;
                var hasChinaIpV6Set = false;
                for (var item = 0; item < ruleSets.length(); item++) {
                    var tag = ruleSets.getJSONObject(item).optString("tag");
                    hasChinaDomainSet |= CHINA_DOMAIN_RULE_SET.equals(tag);
                    hasChinaIpSet |= CHINA_IP_RULE_SET.equals(tag);
                    hasChinaIpV4Set |= CHINA_IP_V4_RULE_SET.equals(tag);
                    hasChinaIpV6Set |= CHINA_IP_V6_RULE_SET.equals(tag);
                }
                if (!hasChinaDomainSet) {
                    ruleSets.put(new JSONObject().put("type", "local").put("tag", CHINA_DOMAIN_RULE_SET)
                            .put("format", "binary").put("path", CHINA_DOMAIN_RULE_SET));
                }
                if (!hasChinaIpSet) {
                    ruleSets.put(new JSONObject().put("type", "local").put("tag", CHINA_IP_RULE_SET)
                            .put("format", "binary").put("path", CHINA_IP_RULE_SET));
                }
                // Each existing cn-ip-v4 or cn-ip-v6 declaration is replaced in its position by
                // the ChinaIpRules definition, and a tag with no declaration gets one appended.
                // Entries appended just above carry other tags and are left alone.
                for (var item = 0; item < ruleSets.length(); item++) {
                    var tag = ruleSets.getJSONObject(item).optString("tag");
                    if (CHINA_IP_V4_RULE_SET.equals(tag) || CHINA_IP_V6_RULE_SET.equals(tag)) {
                        ruleSets.put(item, ChinaIpRules.ruleSet(tag));
                    }
                }
                if (!hasChinaIpV4Set) ruleSets.put(ChinaIpRules.ruleSet(CHINA_IP_V4_RULE_SET));
                if (!hasChinaIpV6Set) ruleSets.put(ChinaIpRules.ruleSet(CHINA_IP_V6_RULE_SET));
                route.put("rule_set", ruleSets);
            }
            // Reached without insertion when there were no rules, or only sniff, resolve and
            // hijack-dns rules; the provider rule then goes at the end.
            if (!mainRuleInserted) built.put(proxyRule);
            // Unlike the earlier scan, a resolve action ends this one, so the domain-list rule can
            // land before leading resolve steps.
            var index = 0;
            while (index < built.length()) {
                var action = built.getJSONObject(index).optString("action");
                if (!"hijack-dns".equals(action) && !"sniff".equals(action)) break;
                index++;
            }
            // Fixed domain-suffix list that is always sent to the proxy outbound.
            var googleRule = new JSONObject();
            googleRule.put("domain_suffix", new JSONArray()
                    .put("google.com").put("googleapis.com").put("gstatic.com").put("googleusercontent.com")
                    .put("googlevideo.com").put("youtube.com").put("youtu.be").put("ggpht.com")
                    .put("googleadservices.com").put("googlesyndication.com").put("doubleclick.net")
                    .put("openai.com").put("chatgpt.com").put("oaistatic.com").put("oaiusercontent.com")
                    .put("auth0.com"));
            googleRule.put("outbound", PROXY_TAG);
            googleRule.put("action", "route");
            built = insertRule(built, index, googleRule);
            if (bypassTag != null) {
                var bypassRule = new JSONObject();
                bypassRule.put("package_name", new JSONArray()
                        .put("com.netease.cloudmusic")
                        .put("com.ss.android.ugc.aweme.lite")
                        .put("dark.segssiavto.exdmrkakvc")
                        .put("com.android.mms")
                        .put("com.oplus.pantanal.ums")
                        .put("com.heytap.market")
                        .put("com.heytap.speechassist"));
                bypassRule.put("outbound", bypassTag);
                bypassRule.put("action", "route");
                // Inserted at the same index as the domain-list rule, so the package rule ends up
                // immediately before it and is checked first; e.g. [sniff, R] becomes [sniff,
                // bypassRule, googleRule, R].
                built = insertRule(built, index, bypassRule);
            }
            route.put("rules", built);
            // The filtered list replaces the one stored just above. China rules turned off by the
            // flags, including ones this method inserted, are removed. Their resolve steps and
            // rule_set declarations remain.
            route.put("rules", filterChinaRules(built, chinaDomainBypass, chinaIpBypass));
            json.put("route", route);
            return json.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot apply provider.example proxy rule", e);
        }
    }

    /**
     * Returns the rules without disabled China tags and edits surviving rules in place. A string
     * rule_set with a disabled tag drops the rule. An array keeps its other tags, and the rule is
     * dropped only when a non-empty array ends up empty. Nested rules arrays are filtered the same
     * way, recursively. E.g. with IP bypass off, [geosite:cn, cn-ip-v4] becomes [geosite:cn] and
     * [cn-ip-v4, cn-ip-v6] removes the rule.
     */
    private static JSONArray filterChinaRules(
            JSONArray rules, boolean chinaDomainBypass, boolean chinaIpBypass
    ) throws Exception {
        var filtered = new JSONArray();
        for (var index = 0; index < rules.length(); index++) {
            var rule = rules.getJSONObject(index);
            var ruleSet = rule.opt("rule_set");
            if (ruleSet instanceof String tag) {
                if (disabledChinaTag(tag, chinaDomainBypass, chinaIpBypass)) continue;
            } else if (ruleSet instanceof JSONArray rawRuleSet) {
                var remaining = new JSONArray();
                for (var item = 0; item < rawRuleSet.length(); item++) {
                    var tag = rawRuleSet.getString(item);
                    if (!disabledChinaTag(tag, chinaDomainBypass, chinaIpBypass)) remaining.put(tag);
                }
                if (rawRuleSet.length() > 0 && remaining.length() == 0) continue;
                rule.put("rule_set", remaining);
            }
            var child = rule.optJSONArray("rules");
            if (child != null) {
                var filteredChild = filterChinaRules(child, chinaDomainBypass, chinaIpBypass);
                if (child.length() > 0 && filteredChild.length() == 0) continue;
                rule.put("rules", filteredChild);
            }
            filtered.put(rule);
        }
        return filtered;
    }

    /**
     * True when the tag belongs to a group whose switch is off: geosite:cn for domains, or any of
     * the three China IP tags for IPs.
     */
    private static boolean disabledChinaTag(
            String tag, boolean chinaDomainBypass, boolean chinaIpBypass
    ) {
        return (!chinaDomainBypass && CHINA_DOMAIN_RULE_SET.equals(tag))
                || (!chinaIpBypass && (CHINA_IP_RULE_SET.equals(tag)
                || CHINA_IP_V4_RULE_SET.equals(tag) || CHINA_IP_V6_RULE_SET.equals(tag)));
    }

    /**
     * Vertical container with a bold white 18sp title, padded 22dp at the top and sides and 16dp
     * at the bottom; at density 2.0 that is 44px and 32px.
     */
    private static LinearLayout column(Context context, CharSequence title) {
        var density = context.getResources().getDisplayMetrics().density;
        var layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        var padding = Math.round(22 * density);
        layout.setPadding(padding, padding, padding, Math.round(16 * density));
        var heading = new TextView(context);
        heading.setText(title);
        heading.setTextSize(18);
        heading.setTextColor(Color.WHITE);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(heading);
        return layout;
    }

    /**
     * Text-only action showing the given string resource, padded 10dp on every side.
     */
    private static TextView button(Context context, int text) {
        var view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor("#C2C2CB"));
        view.setTextSize(15);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        var padding = Math.round(10 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Wraps layout in a rounded glass card with a frost veil, sets the card as the dialog's
     * content, and lets a touch outside cancel the dialog. The window background is made
     * transparent so only the card's own shape is drawn, over a light dim. AppMotion.show is
     * called last, once the window is configured.
     */
    private static void show(Dialog dialog, LinearLayout layout) {
        var context = layout.getContext();
        var card = new JJGlassCapsule(context);
        card.setCornerRadiusDp(22);
        card.setFrostVeil(0.70f);
        card.setFrostVeilColor(0);
        card.addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(card);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dim the content behind the dialog.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.22f);
        }
        DrawerDialogLayout.apply(window, context);
        AppMotion.show(dialog);
    }

    /**
     * Shows the reset-settings confirmation. OK dismisses the dialog first, then calls listener
     * with BUTTON_POSITIVE; Cancel or an outside touch only dismisses and never calls it.
     */
    public static void confirm(Context context, DialogInterface.OnClickListener listener) {
        var dialog = new Dialog(context);
        var layout = column(context, context.getString(R.string.confirm));
        var message = new TextView(context);
        message.setText(R.string.reset_settings_message);
        message.setTextColor(Color.parseColor("#B8B8C0"));
        message.setTextSize(14);
        message.setPadding(0, Math.round(16 * context.getResources().getDisplayMetrics().density), 0,
                Math.round(16 * context.getResources().getDisplayMetrics().density));
        layout.addView(message);
        var buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        var cancel = button(context, android.R.string.cancel);
        cancel.setOnClickListener(view -> dialog.dismiss());
        var ok = button(context, android.R.string.ok);
        ok.setOnClickListener(view -> {
            dialog.dismiss();
            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        layout.addView(buttons);
        show(dialog, layout);
    }

    /**
     * Edits the preference's URL and the connection test concurrency in one dialog; the
     * concurrency field starts from the stored DataStore value, not from the preference.
     */
    public static void editUrl(UrlTestPreference preference) {
        var context = preference.getContext();
        var dialog = new Dialog(context);
        var layout = column(context, preference.getTitle());
        var url = new EditText(context);
        url.setText(preference.getText());
        url.setTextColor(Color.WHITE);
        url.setTextSize(14);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setMaxLines(3);
        layout.addView(url, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        var concurrentLabel = new TextView(context);
        concurrentLabel.setText(R.string.test_concurrency);
        concurrentLabel.setTextColor(Color.parseColor("#B8B8C0"));
        layout.addView(concurrentLabel);
        var concurrent = new EditText(context);
        concurrent.setTextColor(Color.WHITE);
        concurrent.setInputType(InputType.TYPE_CLASS_NUMBER);
        concurrent.setText(String.valueOf(DataStore.INSTANCE.getConnectionTestConcurrent()));
        layout.addView(concurrent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        var buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        var cancel = button(context, android.R.string.cancel);
        cancel.setOnClickListener(view -> dialog.dismiss());
        var ok = button(context, android.R.string.ok);
        ok.setOnClickListener(view -> {
            var value = url.getText().toString().trim();
            var uri = Uri.parse(value);
            if ((!"http".equalsIgnoreCase(uri.getScheme())
                    && !"https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
                url.setError("请输入有效的 HTTP/HTTPS 链接");
                return;
            }
            // The count must parse as an int above zero; 0, empty text and values beyond int range
            // all end in NumberFormatException and show the error.
            try {
                if (Integer.parseInt(concurrent.getText().toString()) <= 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                concurrent.setError("请输入大于 0 的并发数");
                return;
            }
            // Concurrency is handed over before the change listener runs, so it applies even when
            // the listener rejects the URL; only an accepted URL is stored and closes the dialog.
            preference.setConcurrent(concurrent);
            if (preference.callChangeListener(value)) {
                preference.setText(value);
                dialog.dismiss();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        layout.addView(buttons);
        show(dialog, layout);
    }
}
