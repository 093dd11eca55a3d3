/*
 * Shows live connections in a card. While the view is attached, shown and its window visible, a
 * two-second tick calls request. request takes a snapshot on ConnectionInspector.WORKER, splits it
 * into ConnectionRows and resolves app labels, then posts the result back through the main
 * handler. epoch counts invalidations: detaching or losing visibility bumps it, and results from
 * an older epoch are dropped. Publication goes through DrawerWorkGate. render then filters the
 * chosen page by the search text into visible, which the Rows adapter shows.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A compact embedded list of live connections, refreshed every two seconds while
 * visible, with search and a cycling filter.
 */
public final class ConnectionCard extends LinearLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set when a snapshot is claimed and cleared when its result is published or dropped, so
     * snapshots never overlap.
     */
    private final AtomicBoolean loading = new AtomicBoolean();
    private final EditText search;
    private final TextView caption;
    private final TextView title;
    private final TextView empty;
    private final ListView list;
    private final Rows adapter = new Rows();
    /**
     * filter indexes filters and the pages and counts of ConnectionRows, and always stays within 0
     * to 3.
     */
    private int epoch, filter;
    /**
     * The pending publish step handed to DrawerWorkGate, kept so cancelPublication can remove it.
     */
    private Runnable publication;
    private ConnectionRows data;
    private List<JSONObject> visible = Collections.emptyList();
    private JSONObject types = new JSONObject();
    private Map<String, String> labels = Collections.emptyMap();
    /**
     * Text for the empty view; it becomes null after a successful load.
     */
    private String error = "连接后显示实时连接";
    /**
     * The order must match the filter indices 0 to 3 that ConnectionRows passes to
     * ConnectionInspector.matches.
     */
    private final String[] filters = {"全部", "默认代理", "代理", "直连"};

    public ConnectionCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        UiComponents.routingCard(this);
        setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = text("连接详情", 14, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        search = new EditText(context);
        search.setSingleLine(true);
        search.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        search.setHint("搜索应用、域名或 IP");
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setTextSize(11);
        UiComponents.field(search);
        search.setMinimumHeight(dp(30));
        search.setPaddingRelative(dp(10), 0, dp(10), 0);
        caption = text("全部 · 0 ▾", 10, false);
        caption.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        UiComponents.secondary(caption);
        caption.setContentDescription("切换连接筛选");
        // Cycles 0→1→2→3→0 and only re-filters the data already loaded; no new request is made.
        caption.setOnClickListener(v -> { filter = (filter + 1) % filters.length; render(); });
        header.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, headerHeight()));
        LayoutParams searchParams = new LayoutParams(0, headerHeight(), 1);
        searchParams.leftMargin = dp(8); searchParams.rightMargin = dp(6);
        header.addView(search, searchParams);
        header.addView(caption, new LayoutParams(LayoutParams.WRAP_CONTENT, headerHeight()));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight()));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { render(); }
            public void afterTextChanged(Editable s) {}
        });
        FrameLayout body = new FrameLayout(context);
        LayoutParams bodyParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        bodyParams.topMargin = dp(6);
        addView(body, bodyParams);
        list = new LocalList(context);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setCacheColorHint(0);
        list.setAdapter(adapter);
        body.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        empty = text(error, 12, false);
        empty.setSingleLine(false);
        empty.setGravity(Gravity.CENTER);
        UiComponents.secondary(empty);
        body.addView(empty, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        list.setEmptyView(empty);
    }

    private int headerHeight() {
        // Scales with font scale but never drops below 36dp; fontScale 1.3 gives 46.8dp.
        return dp(36 * Math.max(1f, getResources().getConfiguration().fontScale));
    }

    /** Height of the section header plus five rows. */
    public int preferredHeight() {
        // At fontScale 1 this is 26 + 36 + 5 × 28 = 202dp.
        return dp(26) + headerHeight() + dp(28 * Math.max(1f, getResources().getConfiguration().fontScale)) * 5;
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        UiComponents.text(view);
        return view;
    }

    private int dp(float value) { return UiComponents.dp(getContext(), value); }

    private boolean active() { return isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE; }

    /**
     * Every attachment or visibility hook calls this. Removing the pending tick first keeps at
     * most one tick chain; an active view then fetches at once and schedules the next tick.
     */
    private void reconcile() {
        // May run from the superclass constructor before the fields are set.
        if (main == null || tick == null) return;
        main.removeCallbacks(tick);
        // Bumping epoch makes any snapshot still in flight discard itself when it returns.
        if (!active()) { epoch++; cancelPublication(); return; }
        UiComponents.refresh(this);
        request();
        main.postDelayed(tick, 2000L);
    }

    private void cancelPublication() {
        DrawerWorkGate.cancel(this);
        // loading is cleared here because the removed publication will never run to clear it,
        // which would otherwise block every later request.
        if (publication != null) { main.removeCallbacks(publication); publication = null; loading.set(false); }
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); reconcile(); }

    @Override protected void onDetachedFromWindow() {
        // The tick and publication are stopped before the superclass detaches, so no callback
        // outlives the window.
        main.removeCallbacks(tick); epoch++; cancelPublication();
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        reconcile();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        reconcile();
    }

    private final Runnable tick = () -> {
        // An inactive tick stops rescheduling itself; reconcile restarts the chain when the view
        // becomes active again.
        if (!active()) return;
        request();
        main.postDelayed(this.tick, 2000L);
    };

    private void request() {
        // When defer returns true, nothing runs now and this::request is handed to the gate. The
        // final compareAndSet claims the slot, so two calls passing the earlier checks cannot both
        // start a snapshot.
        if (!active() || loading.get() || DrawerWorkGate.defer(this, this::request)
                || !loading.compareAndSet(false, true)) return;
        // Captured so the result can tell whether the view was invalidated while it ran.
        int requestEpoch = epoch;
        Context app = getContext().getApplicationContext();
        // The worker edits its own copy, leaving the map that the list reads on screen untouched
        // until publish.
        Map<String, String> nextLabels = new HashMap<>(labels);
        ConnectionInspector.WORKER.execute(() -> {
            ConnectionRows result = null;
            JSONObject nextTypes = null;
            String nextError;
            try {
                JSONArray connections = ConnectionInspector.snapshot(app).optJSONArray("connections");
                nextTypes = ConnectionInspector.currentTypes(app);
                result = new ConnectionRows(connections, nextTypes);
                Set<String> keys = new HashSet<>();
                for (List<JSONObject> page : result.pages) for (JSONObject item : page) {
                    JSONObject metadata = item.optJSONObject("metadata");
                    if (metadata != null) keys.add(metadata.optString("processPath"));
                }
                // Labels for apps no longer present are dropped, and existing ones are reused, so
                // PackageManager is queried only for new paths.
                nextLabels.keySet().retainAll(keys);
                for (String key : keys) {
                    if (nextLabels.containsKey(key)) continue;
                    String label;
                    try {
                        // The first space-separated token is looked up as a package name, so
                        // "com.a.b extra" looks up "com.a.b"; if the lookup fails, the whole key
                        // becomes the label.
                        String packageName = key.split(" ", 2)[0];
                        label = app.getPackageManager().getApplicationLabel(app.getPackageManager().getApplicationInfo(packageName, 0)).toString();
                    } catch (Exception ignored) { label = key; }
                    nextLabels.put(key, label);
                }
                nextError = null;
            } catch (Exception e) {
                // On failure result stays null, so the list empties. An exception without a message
                // gets a plain failure text, so it never reads as an empty list.
                nextError = e instanceof ConnectException ? "代理未运行或正在重连"
                        : e instanceof SocketTimeoutException ? "读取连接信息超时"
                        : e.getMessage() != null ? e.getMessage() : "读取连接信息失败";
            }
            // Effectively final copies that the main-thread lambdas can capture.
            ConnectionRows publishedRows = result;
            JSONObject publishedTypes = nextTypes;
            String publishedError = nextError;
            main.post(() -> {
                // Checked once on arrival and again inside publication, because DrawerWorkGate may
                // run it later; both paths clear loading so the next tick can fetch.
                if (requestEpoch != epoch || !active()) { loading.set(false); return; }
                publication = new Runnable() { @Override public void run() {
                    if (requestEpoch != epoch || !active()) { publication = null; loading.set(false); return; }
                    publication = null; loading.set(false); data = publishedRows;
                    // After a failure publishedRows is null, so data becomes null and the list
                    // empties, showing the error text instead.
                    types = publishedTypes == null ? new JSONObject() : publishedTypes; labels = nextLabels; error = publishedError; render();
                } };
                DrawerWorkGate.publish(this, publication);
            });
        });
    }

    private void render() {
        rebuild();
        String query = search.getText().toString().trim();
        int count = visible.size();
        // actual is the full count for the filter before the page limit: with 200 matches and no
        // query the caption reads "全部 · 150（前150） ▾".
        int actual = data == null ? 0 : data.counts[filter];
        set(caption, filters[filter] + " · " + count
                + (!query.isEmpty() ? " 匹配" : actual > ConnectionRows.LIMIT ? "（前150）" : "") + " ▾");
        set(empty, error != null ? error : query.isEmpty() ? "暂无匹配的当前连接"
                : "没有匹配「" + query + "」的连接");
        adapter.notifyDataSetChanged();
    }

    private void rebuild() {
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (data == null) { visible = Collections.emptyList(); return; }
        // With no query, visible is the read-only page itself, with no copy made.
        if (query.isEmpty()) { visible = data.pages[filter]; return; }
        List<JSONObject> next = new ArrayList<>();
        for (JSONObject connection : data.pages[filter]) {
            if (match(connection, query)) next.add(connection);
        }
        visible = next;
    }

    private boolean match(JSONObject connection, String query) {
        JSONObject metadata = connection.optJSONObject("metadata");
        if (metadata == null) metadata = new JSONObject();
        // The same placeholder as the row, so a search for the name it shows finds it.
        String process = metadata.optString("processPath", "未识别应用");
        String label = labels.get(process);
        // All fields are joined with spaces and lowercased, and the query is already lowercased; a
        // query containing a space can therefore match across two adjacent fields.
        return (process + " " + (label == null ? "" : label) + " "
                + metadata.optString("host") + " " + metadata.optString("destinationIP") + " "
                + metadata.optString("destinationPort") + " " + connection.optString("rule") + " "
                + connection.optString("chains")).toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Skips setText when the text is unchanged, so a refresh with identical values does not call
     * setText again.
     */
    private static void set(TextView view, String value) { if (!value.contentEquals(view.getText())) view.setText(value); }

    /** Keeps vertical drags inside the list while it can still scroll in that direction. */
    private static final class LocalList extends ListView {
        /**
         * Coordinates of the last ACTION_DOWN, used to judge the drag direction.
         */
        float x, y;
        LocalList(Context context) {
            super(context);
            setNestedScrollingEnabled(true);
        }
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            ViewParent parent = getParent();
            if (action == MotionEvent.ACTION_DOWN) {
                x = event.getX(); y = event.getY();
                // On down the list claims the gesture. On move it gives the gesture back unless
                // the drag is mostly vertical and the list can still scroll that way.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (parent != null) {
                    boolean vertical = Math.abs(event.getY() - y) >= Math.abs(event.getX() - x);
                    // A downward finger drag (y increasing) checks canScrollVertically(-1), that
                    // is, whether content remains above.
                    parent.requestDisallowInterceptTouchEvent(vertical
                            && canScrollVertically(event.getY() > y ? -1 : 1));
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The claim is released when the gesture ends, so the parent can intercept the
                // next one normally.
                if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
            }
            return super.dispatchTouchEvent(event);
        }
    }

    private final class Rows extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public JSONObject getItem(int position) { return visible.get(position); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            // Only Row instances are reused; any other convert view is replaced with a fresh Row.
            Row row = convert instanceof Row ? (Row) convert : new Row();
            row.bind(getItem(position));
            return row;
        }
    }

    private final class Row extends LinearLayout {
        final TextView app, host, route;
        JSONObject value;
        Row() {
            super(ConnectionCard.this.getContext());
            setOrientation(VERTICAL);
            setPadding(0, dp(5), 0, dp(5));
            app = text("", 12, true);
            host = text("", 11, false);
            route = text("", 10, false);
            UiComponents.secondary(route);
            addView(app); addView(host); addView(route);
            setClickable(true);
            setFocusable(true);
            // value is null until the first bind, so an early click does nothing.
            setOnClickListener(v -> { if (value != null) ConnectionInspector.showDetail(getContext(), value, types); });
        }
        void bind(JSONObject connection) {
            value = connection;
            JSONObject metadata = connection.optJSONObject("metadata");
            if (metadata == null) metadata = new JSONObject();
            // Uses the same placeholder as match, so the text shown can be searched for.
            String process = metadata.optString("processPath", "未识别应用");
            String name = labels.get(process);
            // Falls back to the process path when no label is known or the label is empty.
            if (name == null || name.isEmpty()) name = process;
            String host = metadata.optString("host");
            // Falls back to the destination IP when there is no host name.
            if (host.isEmpty()) host = metadata.optString("destinationIP");
            String rule = connection.optString("rule");
            set(app, name);
            set(this.host, host + ":" + metadata.optString("destinationPort"));
            set(route, ConnectionInspector.kind(connection, types) + " · "
                    + ("final".equals(rule) ? "默认路由" : rule));
        }
    }
}
