/*
 * Shows a tappable card that opens a modal dialog for checking the device's current exit IP. On
 * confirm, a background task makes two HTTP requests in sequence: a trace request to learn the
 * exit IP, then a risk request for that IP. Both go through a local SOCKS proxy when a mixed port
 * is set. Results are posted back to the main thread, where an epoch token, a cancelled flag and a
 * check that the dialog is showing drop stale results. The running flag blocks overlapping
 * queries, and the stored connection lets cancelQuery abort the request in flight.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ktx.AsyncsKt;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Card that opens a dialog for checking the quality of the current exit IP. */
public final class IpQualityCard extends LinearLayout {
    private static final String TAG = "IpQualityCard";
    private static final String RISK_URL = "https://ip.net.coffee/api/iprisk/";
    private static final String TRACE_URL = "https://ip.net.coffee/cdn-cgi/trace";
    private static final int CONNECT_TIMEOUT_MS = 6000;
    private static final int READ_TIMEOUT_MS = 25000;
    /**
     * Caps a response at 256 * 1024 = 262144 bytes; readBody throws as soon as the buffered bytes
     * would pass this.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * Queries run on this shared executor because fetch blocks on network I/O and must stay off
     * the main thread.
     */
    private static final ExecutorService WORKER =
            AsyncsKt.SHARED_EXECUTOR;
    private static Thread newWorkerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "ip-quality-query");
        thread.setDaemon(true);
        return thread;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by startQuery's compare-and-set and cleared when a current result is posted or by
     * cancelQuery; while set, further queries are ignored and showDialog refuses to open.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    private final TextView action;
    private Dialog dialog;
    private TextView score;
    private TextView level;
    private TextView ip;
    private TextView location;
    private TextView asn;
    private TextView isp;
    private TextView flags;
    private TextView status;
    private TextView confirm;
    /**
     * Set by cancelQuery and read by isCurrent, so a posted result is dropped after a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Bumped by every startQuery and cancelQuery; a result applies only if its token still equals
     * this. Example: a query takes token 1, the user closes the dialog (epoch becomes 2), and the
     * late result for token 1 is ignored.
     */
    private volatile int epoch;
    /**
     * Written by the worker in open and clear and read by cancelQuery on the main thread, so it is
     * volatile and the latest request can be disconnected.
     */
    private volatile HttpURLConnection connection;

    public IpQualityCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.bg_jj_card);
        // Converts 14 dp to pixels; at density 2.0 this gives 28 px of padding on every side.
        int pad = Math.round(14f * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        LinearLayout head = new LinearLayout(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText("IP 质量");
        title.setTextSize(15f);
        title.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        UiComponents.text(title);
        head.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        action = new TextView(context);
        action.setText("↗");
        action.setTextSize(17f);
        UiComponents.secondary(action);
        head.addView(action, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView hint = new TextView(context);
        hint.setText("当前出口 IP 风险检测");
        hint.setTextSize(11f);
        hint.setSingleLine(true);
        hint.setEllipsize(android.text.TextUtils.TruncateAt.END);
        hint.setIncludeFontPadding(false);
        UiComponents.secondary(hint);
        LayoutParams hintLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = UiComponents.dp(context, 8);
        addView(hint, hintLp);

        setClickable(true);
        setFocusable(true);
        setContentDescription("IP 质量查询");
        setOnClickListener(v -> showDialog());
    }

    private void showDialog() {
        // Guards against opening a second dialog over a running query or one that is still
        // showing, since the dialog field would otherwise be replaced.
        if (running.get() || dialog != null && dialog.isShowing()) return;
        Context context = getContext();
        dialog = new MorphDialog(context, this);
        // The ellipsis marks the card as having an open dialog; the dismiss listener restores the
        // arrow.
        action.setText("…");

        LinearLayout content = UiComponents.column(context);
        UiComponents.panel(content);
        content.addView(UiComponents.title(context, "IP 质量"), new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView body = new TextView(context);
        body.setText("当前出口 IP 风险检测");
        body.setTextSize(13f);
        body.setIncludeFontPadding(false);
        UiComponents.secondary(body);
        LayoutParams bodyLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = UiComponents.dp(context, 10);
        content.addView(body, bodyLp);

        LinearLayout hero = new LinearLayout(context);
        hero.setOrientation(VERTICAL);
        hero.setGravity(Gravity.CENTER);
        TextView heroLabel = new TextView(context);
        heroLabel.setText("信任评分");
        heroLabel.setTextSize(11f);
        heroLabel.setGravity(Gravity.CENTER);
        heroLabel.setIncludeFontPadding(false);
        UiComponents.secondary(heroLabel);
        hero.addView(heroLabel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        score = infoValue(context, 34);
        score.setTextSize(34f);
        score.setLetterSpacing(-0.03f);
        score.setFontFeatureSettings("tnum");
        LayoutParams scoreLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        scoreLp.topMargin = UiComponents.dp(context, 6);
        hero.addView(score, scoreLp);
        level = new TextView(context);
        level.setTextSize(12f);
        level.setGravity(Gravity.CENTER);
        level.setIncludeFontPadding(false);
        level.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        UiComponents.secondary(level);
        LayoutParams levelLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        levelLp.topMargin = UiComponents.dp(context, 5);
        hero.addView(level, levelLp);
        LayoutParams heroLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        heroLp.topMargin = UiComponents.dp(context, 14);
        content.addView(hero, heroLp);
        addDivider(context, content, 14);

        ip = infoValue(context, 14);
        // Selectable so the shown IP can be copied.
        ip.setTextIsSelectable(true);
        content.addView(infoSection(context, "出口 IP", ip), sectionParams(context));

        LinearLayout geoRow = new LinearLayout(context);
        geoRow.setOrientation(HORIZONTAL);
        geoRow.setGravity(Gravity.CENTER);
        location = infoValue(context, 13);
        asn = infoValue(context, 13);
        geoRow.addView(infoSection(context, "地区", location), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        geoRow.addView(metricDivider(context), new LayoutParams(UiComponents.dp(context, 1),
                UiComponents.dp(context, 34)));
        geoRow.addView(infoSection(context, "ASN", asn), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(geoRow, sectionParams(context));

        isp = infoValue(context, 13);
        content.addView(infoSection(context, "运营商", isp), sectionParams(context));
        flags = infoValue(context, 13);
        flags.setMaxLines(2);
        content.addView(infoSection(context, "网络特征", flags), sectionParams(context));

        status = new TextView(context);
        status.setText("等待确认");
        status.setTextSize(11f);
        status.setGravity(Gravity.CENTER);
        status.setIncludeFontPadding(false);
        UiComponents.secondary(status);
        LayoutParams statusLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = UiComponents.dp(context, 12);
        content.addView(status, statusLp);

        LinearLayout row = UiComponents.actions(context);
        TextView cancel = new TextView(context);
        cancel.setText("关闭");
        cancel.setOnClickListener(v -> closeDialog());
        UiComponents.plainAction(cancel);
        LayoutParams cancelLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                UiComponents.dp(context, 48));
        cancelLp.setMarginEnd(UiComponents.dp(context, 8));
        row.addView(cancel, cancelLp);
        confirm = new TextView(context);
        confirm.setText("查询");
        confirm.setOnClickListener(v -> startQuery());
        UiComponents.addAction(row, confirm);
        LayoutParams rowLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = UiComponents.dp(context, 16);
        content.addView(row, rowLp);
        // Fills the placeholders; this must come after all value views exist, because resetValues
        // returns early while score is still null.
        resetValues();

        dialog.setContentView(content);
        // Back and outside taps cannot close the dialog, so closing always goes through dismiss()
        // and the listener below.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> {
            // Clears the field only if it still refers to this dialog, then stops any query tied
            // to it.
            if (dialog == d) dialog = null;
            action.setText("↗");
            cancelQuery();
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.35f);
            // The dialog is 86% of the screen width; on a 1080 px wide screen that is round(928.8)
            // = 929 px.
            window.setLayout(Math.round(context.getResources().getDisplayMetrics().widthPixels * .86f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        AppMotion.showMorph(dialog);
    }

    private void startQuery() {
        // Only one query at a time; a tap while one is running does nothing.
        if (!running.compareAndSet(false, true)) return;
        cancelled = false;
        // Captures this run's token so its posted result can later be checked against the current
        // epoch.
        int token = ++epoch;
        confirm.setVisibility(GONE);
        status.setText("查询中…");
        resetValues();
        WORKER.execute(() -> runQuery(token));
    }

    private void runQuery(int token) {
        try {
            Result result = fetch();
            // View updates must run on the main looper; isCurrent drops results from a query that
            // was cancelled, superseded or whose dialog has closed.
            main.post(() -> {
                if (!isCurrent(token)) return;
                // Cleared here only for the current token; for a stale token cancelQuery has
                // already reset it.
                running.set(false);
                apply(result);
                status.setText("查询完成 · 数据源 ip.net.coffee");
                confirm.setText("重新查询");
                confirm.setVisibility(VISIBLE);
            });
        } catch (Exception e) {
            android.util.Log.w(TAG, "IP quality query failed", e);
            main.post(() -> {
                if (!isCurrent(token)) return;
                running.set(false);
                level.setText("查询失败");
                status.setText("查询失败，请确认 VPN 已连接后重试");
                confirm.setText("重试");
                confirm.setVisibility(VISIBLE);
            });
        }
    }

    private Result fetch() throws Exception {
        // The trace IP is URL-encoded into the risk request's path, so the second request cannot
        // start until the first succeeds.
        String currentIP = fetchCurrentIp();
        Result result = new Result();
        result.ip = currentIP;
        HttpURLConnection connection = open(RISK_URL + URLEncoder.encode(currentIP, "UTF-8"));
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            int code = connection.getResponseCode();
            // A non-2xx status throws, which runQuery reports as a failed query.
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code);
            }
            JSONObject json = new JSONObject(readBody(connection));
            // Prefers the IP echoed by the risk service and falls back to the one from the trace.
            result.ip = json.optString("ip", currentIP).trim();
            result.country = json.optString("country");
            result.countryCode = json.optString("countryCode");
            result.city = json.optString("city");
            int asnNumber = json.optInt("asn");
            // A positive ASN becomes "AS" plus the number, so 64500 becomes "AS64500"; a missing
            // or zero value falls back to the asname text.
            result.asn = asnNumber > 0 ? "AS" + asnNumber : json.optString("asname");
            result.isp = json.optString("asOrganization");
            // The first non-empty of asOrganization, asname and company_name wins; optString
            // yields an empty string for missing keys, so every field ends up non-null.
            if (result.isp.isEmpty()) result.isp = json.optString("asname");
            if (result.isp.isEmpty()) result.isp = json.optString("company_name");
            // Clamped to 0..100, and a missing value counts as 0; for example 130 shows as 100 and
            // -5 as 0.
            result.trust = Math.max(0, Math.min(100, json.optInt("trust_score")));
            result.proxy = json.optBoolean("is_proxy");
            result.vpn = json.optBoolean("is_vpn");
            result.tor = json.optBoolean("is_tor");
            // Counts as a data centre if the flag is set or company_type equals "hosting",
            // ignoring case.
            result.datacenter = json.optBoolean("is_datacenter")
                    || "hosting".equalsIgnoreCase(json.optString("company_type"));
            result.mobile = json.optBoolean("is_mobile");
            result.abuser = json.optBoolean("is_abuser");
            result.crawler = json.optBoolean("is_crawler");
            return result;
        } finally {
            // Disconnects even when parsing throws and releases the shared field for cancelQuery.
            clear(connection);
        }
    }

    private void apply(Result result) {
        score.setText(String.format(java.util.Locale.US, "%d / 100", result.trust));
        // A score of 75 or more is rated good and uses the theme accent; 45 to 74 is fair, and
        // below 45 is poor, each with a fixed colour. For example, 60 is shown as fair.
        boolean good = result.trust >= 75;
        boolean fair = result.trust >= 45;
        score.setTextColor(good ? ThemePalette.accent(getContext()) : fair ? 0xFFD18A32 : 0xFFD64F5F);
        level.setText(good ? "优质" : fair ? "一般" : "较差");
        ip.setText(result.ip);
        // With a country code, the name comes from GlobeCountries for the upper-cased code in the
        // device locale; otherwise the raw country text is used.
        String region = result.countryCode.isEmpty() ? result.country
                : GlobeCountries.name(result.countryCode.toUpperCase(java.util.Locale.ROOT), java.util.Locale.getDefault());
        // Appends the city unless it is empty or equals the country text, ignoring case; so
        // country "Singapore" with city "Singapore" shows the region only once.
        if (!result.city.isEmpty() && !result.city.equalsIgnoreCase(result.country)) {
            region = region.isEmpty() ? result.city : region + " · " + result.city;
        }
        location.setText(region.isEmpty() ? "未知" : region);
        asn.setText(result.asn.isEmpty() ? "未知" : result.asn);
        isp.setText(result.isp.isEmpty() ? "未知" : result.isp);
        // Flags are listed in this fixed order and joined with " · "; if none is set, a "no risk
        // features" message is shown instead.
        List<String> flagItems = new ArrayList<>();
        if (result.proxy) flagItems.add("代理");
        if (result.vpn) flagItems.add("VPN");
        if (result.tor) flagItems.add("Tor");
        if (result.datacenter) flagItems.add("机房");
        if (result.abuser) flagItems.add("历史滥用");
        if (result.crawler) flagItems.add("爬虫");
        if (result.mobile) flagItems.add("移动网络");
        flags.setText(flagItems.isEmpty() ? "未发现风险特征" : TextUtils.join(" · ", flagItems));
    }

    private void resetValues() {
        if (score == null) return;
        score.setText("-- / 100");
        // Resets the colour too, because apply may have tinted the score.
        score.setTextColor(ThemePalette.text(getContext()));
        level.setText("等待查询");
        ip.setText("--");
        location.setText("--");
        asn.setText("--");
        isp.setText("--");
        flags.setText("--");
    }

    private String fetchCurrentIp() throws Exception {
        HttpURLConnection connection = open(TRACE_URL);
        try {
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "text/plain");
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            // Scans key=value lines and returns the first non-empty "ip=" value; if no such line
            // exists, the query fails.
            for (String line : readBody(connection).split("\\n")) {
                if (line.startsWith("ip=")) {
                    String value = line.substring(3).trim();
                    if (!value.isEmpty()) return value;
                }
            }
            throw new IllegalStateException("missing IP in trace");
        } finally {
            clear(connection);
        }
    }

    private String readBody(HttpURLConnection connection) throws Exception {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the limit is never passed: with 260000 bytes
                // buffered, a read of 8192 bytes would make 268192 and throws.
                if (body.size() + read > MAX_RESPONSE_BYTES) {
                    throw new IllegalStateException("response too large");
                }
                body.write(buffer, 0, read);
            }
        }
        // Decoded once, so a character split across two reads stays whole.
        return body.toString("UTF-8");
    }

    private HttpURLConnection open(String url) throws Exception {
        // Every request goes through proxy(), so the check sees the same exit IP that proxied
        // traffic uses.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "JiajiaBox-IPQuality/1.0");
        // Recorded so cancelQuery can disconnect it from the main thread; the trace request and
        // the risk request each replace it in turn.
        this.connection = connection;
        return connection;
    }

    private void clear(HttpURLConnection connection) {
        // Clears the field only if it still points at this connection, so a newer one stays
        // reachable; the connection itself is always disconnected.
        if (this.connection == connection) this.connection = null;
        connection.disconnect();
    }

    private boolean isCurrent(int token) {
        // A result counts only if the query was not cancelled, no newer query or cancel has bumped
        // the epoch, and its dialog is still open.
        return !cancelled && token == epoch && dialog != null && dialog.isShowing();
    }

    private TextView infoValue(Context context, int size) {
        TextView view = new TextView(context);
        view.setTextSize(size);
        view.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        UiComponents.text(view);
        return view;
    }

    private LinearLayout infoSection(Context context, String title, TextView value) {
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(VERTICAL);
        section.setGravity(Gravity.CENTER);
        TextView label = new TextView(context);
        label.setText(title);
        label.setTextSize(10f);
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        UiComponents.secondary(label);
        section.addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiComponents.dp(context, 5);
        section.addView(value, lp);
        return section;
    }

    private LayoutParams sectionParams(Context context) {
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiComponents.dp(context, 14);
        return lp;
    }

    private android.view.View metricDivider(Context context) {
        android.view.View divider = new android.view.View(context);
        divider.setBackgroundColor(ThemePalette.border(context));
        LayoutParams lp = new LayoutParams(UiComponents.dp(context, 1),
                UiComponents.dp(context, 34));
        lp.setMarginStart(UiComponents.dp(context, 8));
        lp.setMarginEnd(UiComponents.dp(context, 8));
        divider.setLayoutParams(lp);
        return divider;
    }

    private void addDivider(Context context, LinearLayout parent, int topMargin) {
        android.view.View divider = new android.view.View(context);
        divider.setBackgroundColor(ThemePalette.border(context));
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                UiComponents.dp(context, 1));
        lp.topMargin = UiComponents.dp(context, topMargin);
        parent.addView(divider, lp);
    }

    private void closeDialog() {
        // Dismissing fires the dismiss listener, which also cancels any running query.
        if (dialog != null) dialog.dismiss();
    }

    /** Stops any running query and closes the dialog. */
    public void cancel() {
        cancelQuery();
        closeDialog();
    }

    private void cancelQuery() {
        // The flag and epoch change first so a result already posted is dropped; resetting running
        // allows a new query, and disconnecting aborts the worker's blocking request, which then
        // throws.
        cancelled = true;
        epoch++;
        running.set(false);
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window cancels the query and closes the dialog, so neither outlives the
        // card.
        cancel();
        super.onDetachedFromWindow();
    }

    private static Proxy proxy() {
        // A positive mixed port routes through a SOCKS proxy on the loopback host at that port;
        // zero or less means a direct connection.
        int port = DataStore.INSTANCE.getMixedPort();
        return port > 0
                ? new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port))
                : Proxy.NO_PROXY;
    }

    /**
     * Plain holder filled on the worker and read on the main thread; strings default to empty so
     * apply can test isEmpty without null checks.
     */
    private static final class Result {
        String ip = "";
        String country = "";
        String countryCode = "";
        String city = "";
        String asn = "";
        String isp = "";
        int trust;
        boolean proxy;
        boolean vpn;
        boolean tor;
        boolean datacenter;
        boolean mobile;
        boolean abuser;
        boolean crawler;
    }
}
