/*
 * Turns a proxy core configuration into one that exposes a loopback Clash API controller, records
 * where to reach it, and shows that controller's live connection list in dialogs. configure and
 * publishRuntime both go through prepare, which adds a random port and secret if needed and stores
 * the address, secret and an outbound tag-to-type map in private preferences; publishRuntime also
 * writes them to a private file that endpoint reads back. install adds a settings entry that opens
 * Panel. Panel polls the connection snapshot on WORKER every 2 s and renders filtered, searchable
 * rows on the main thread. Tapping a row opens LiveDetail, which follows that one connection by id
 * until it ends or the dialog closes.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import io.nekohasekai.sagernet.ktx.AsyncsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConnectionInspector {
    /**
     * Cap on a controller response body: 4 * 1024 * 1024 = 4194304 bytes. request fails with an
     * IOException once buffering the next chunk would pass it.
     */
    private static final long MAX_RESPONSE = 4L * 1024L * 1024L;
    /**
     * Cap on the endpoint file, 1048576 bytes, enforced the same way in endpoint.
     */
    private static final long MAX_ENDPOINT = 1024L * 1024L;
    /**
     * Milliseconds a /globe-egress response is reused by request(Context, String), measured on the
     * elapsedRealtime clock.
     */
    private static final long GLOBE_EGRESS_TTL = 4000L;
    /**
     * Name of the file under the app's files directory that publishRuntime writes and endpoint
     * reads.
     */
    private static final String ENDPOINT = "connection-inspector-runtime.json";

    /**
     * Runs both dialogs' polling off the main thread; their results are always posted back through
     * a main-looper Handler before any view or field is touched.
     */
    static final ExecutorService WORKER = AsyncsKt.SHARED_EXECUTOR;
    /**
     * Single-slot cache for /globe-egress; volatile because request can be called from worker
     * threads.
     */
    private volatile static JSONObject globeCached;
    private volatile static long globeCachedAt;

    private static Thread newWorkerThread(final Runnable task) {
        return new Thread(task, "connection-inspector");
    }

    /**
     * Fetches the application Context by calling the static getApp method of the Kotlin utilities
     * class through reflection; any lookup or invocation failure propagates to the caller.
     */
    static Context app() throws Exception {
        return (Context) Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt").getMethod("getApp").invoke(null);
    }

    /**
     * Private preferences file that prepare fills with the address, secret and types keys.
     */
    static SharedPreferences prefs(final Context context) {
        return context.getSharedPreferences("connection-inspector", Context.MODE_PRIVATE);
    }

    /**
     * The config is changed only if at least one inbound has type "tun". A missing inbounds array
     * or non-object entries leave the flag false. For example, inbounds
     * [{"type":"mixed"},{"type":"tun"}] sets it on the second entry, and |= keeps it set.
     */
    public static void configure(final JSONObject config) {
        final JSONArray inbounds = config.optJSONArray("inbounds");
        boolean tunIsEnabled = false;
        for (int index = 0; inbounds != null && index < inbounds.length(); index += 1) {
            tunIsEnabled |= "tun".equals(inbounds.optJSONObject(index) == null ? "" : inbounds.optJSONObject(index).optString("type"));
        }
        if (tunIsEnabled) {
            prepare(config);
        }
    }

    /**
     * Mutates config in place. If no controller is configured, it asks the OS for a free loopback
     * port by binding port 0 and closing the socket, then writes that port and a random UUID
     * secret. An existing non-empty controller and its secret are kept unchanged. Every exception
     * is logged and swallowed, so config may be left partly updated.
     */
    private static void prepare(final JSONObject config) {
        try {
            final SharedPreferences preferences = prefs(app());
            JSONObject experimental = config.optJSONObject("experimental");
            if (experimental == null) {
                experimental = new JSONObject();
                config.put("experimental", experimental);
            }
            JSONObject clashApi = experimental.optJSONObject("clash_api");
            if (clashApi == null || clashApi.optString("external_controller").isEmpty()) {
                clashApi = clashApi == null ? new JSONObject() : clashApi;
                final int port;
                try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                    port = socket.getLocalPort();
                }
                clashApi.put("external_controller", "127.0.0.1:" + port).put("secret", UUID.randomUUID().toString());
                experimental.put("clash_api", clashApi);
            }
            final String address = clashApi.optString("external_controller");
            if (!address.startsWith("127.0.0.1:")) {
                preferences.edit().remove("address").apply();
                return;
            }
            // Maps each outbound tag to its type, for example {"proxy":"vmess","direct":"direct"},
            // which kind later reads. A repeated tag keeps the last type, and an outbound without
            // a tag is stored under "".
            final JSONObject types = new JSONObject();
            final JSONArray outbounds = config.optJSONArray("outbounds");
            for (int index = 0; outbounds != null && index < outbounds.length(); index += 1) {
                final JSONObject outbound = outbounds.getJSONObject(index);
                types.put(outbound.optString("tag"), outbound.optString("type"));
            }
            // commit writes synchronously and returns false on failure; that is turned into an
            // exception so the failure reaches the log.
            if (!preferences.edit()
                    .putString("address", address)
                    .putString("secret", clashApi.optString("secret"))
                    .putString("types", types.toString())
                    .commit()) {
                throw new IOException("Cannot save inspector endpoint");
            }
        } catch (final Exception error) {
            Log.e("ConnectionInspector", "Cannot prepare local connection inspector", error);
        }
    }

    /**
     * Adds a non-persistent "connectionInspector" entry to the fragment's preference screen
     * through reflection, so the fragment only needs requireContext and getPreferenceScreen at
     * runtime. If an entry with that key already exists it returns, so repeated calls add one
     * entry. Any reflection failure is logged and the screen is left as it was.
     */
    public static void install(final Object fragment) {
        try {
            final Context context = (Context) fragment.getClass().getMethod("requireContext").invoke(fragment);
            final Object screen = fragment.getClass().getMethod("getPreferenceScreen").invoke(fragment);
            final Class<?> groupType = Class.forName("androidx.preference.PreferenceGroup");
            final Class<?> preferenceType = Class.forName("androidx.preference.Preference");
            if (groupType.getMethod("findPreference", CharSequence.class).invoke(screen, "connectionInspector") != null) {
                return;
            }
            final Object preference = preferenceType.getConstructor(Context.class).newInstance(context);
            preferenceType.getMethod("setKey", String.class).invoke(preference, "connectionInspector");
            preferenceType.getMethod("setTitle", CharSequence.class).invoke(preference, "连接详情");
            preferenceType.getMethod("setSummary", CharSequence.class).invoke(preference, "查看应用、目标、命中规则和实际出口");
            // A very large order value places the entry after preferences that have smaller order
            // values.
            preferenceType.getMethod("setOrder", int.class).invoke(preference, Integer.MAX_VALUE - 2);
            preferenceType.getMethod("setPersistent", boolean.class).invoke(preference, false);
            final Class<?> listenerType = Class.forName("androidx.preference.Preference$OnPreferenceClickListener");
            // A dynamic proxy implements the androidx click interface. Object methods also arrive
            // at this handler, so they need explicit answers.
            final Object listener = java.lang.reflect.Proxy.newProxyInstance(
                    listenerType.getClassLoader(),
                    new Class<?>[]{listenerType},
                    (proxy, method, arguments) -> {
                        // A click opens a new Panel with the fragment's context and returns true
                        // to mark the click as handled.
                        if ("onPreferenceClick".equals(method.getName())) {
                            show(context);
                            return true;
                        }
                        // Identity-based hashCode and equals keep the proxy usable in hash-based
                        // collections; every other call, toString included, returns the fixed
                        // name.
                        if ("hashCode".equals(method.getName())) {
                            return System.identityHashCode(proxy);
                        }
                        if ("equals".equals(method.getName())) {
                            return proxy == arguments[0];
                        }
                        return "ConnectionInspector";
                    });
            preferenceType.getMethod("setOnPreferenceClickListener", listenerType).invoke(preference, listener);
            groupType.getMethod("addPreference", preferenceType).invoke(screen, preference);
        } catch (final Exception error) {
            Log.e("ConnectionInspector", "Cannot install connection details", error);
        }
    }

    /**
     * Parses the raw config text, runs prepare on it, writes {address, secret, types} to the
     * endpoint file and returns the rewritten config text. On any failure, such as bad JSON, a
     * missing clash_api object or an I/O error, it logs and returns raw unchanged, so the caller
     * still gets a config to start with. Unlike configure, it runs prepare whether or not a tun
     * inbound exists.
     */
    public static String publishRuntime(final String raw) {
        try {
            final JSONObject config = new JSONObject(raw);
            prepare(config);
            // getJSONObject throws if prepare failed before adding clash_api; that ends in the
            // catch, which returns raw.
            final JSONObject clashApi = config.getJSONObject("experimental").getJSONObject("clash_api");
            final JSONObject endpoint = new JSONObject()
                    .put("address", clashApi.optString("external_controller"))
                    .put("secret", clashApi.optString("secret"));
            final JSONObject types = new JSONObject();
            final JSONArray outbounds = config.optJSONArray("outbounds");
            for (int index = 0; outbounds != null && index < outbounds.length(); index += 1) {
                final JSONObject outbound = outbounds.getJSONObject(index);
                types.put(outbound.optString("tag"), outbound.optString("type"));
            }
            endpoint.put("types", types);
            final File target = endpointFile(app());
            // The data is written to a sibling temp file, synced to disk, then renamed over the
            // target, so endpoint reads either the previous file or the complete new one rather
            // than a half-written one.
            final File temp = new File(target.getPath() + ".tmp");
            // Concurrent publishers share one temp path, so the class lock serializes the
            // write-and-rename.
            synchronized (ConnectionInspector.class) {
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    stream.write(endpoint.toString().getBytes("UTF-8"));
                    stream.getFD().sync();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("Cannot publish connection endpoint");
                }
            }
            return config.toString();
        } catch (final Exception error) {
            Log.e("ConnectionInspector", "Cannot publish runtime endpoint", error);
            return raw;
        }
    }

    static File endpointFile(final Context context) {
        return new File(context.getFilesDir(), ENDPOINT);
    }

    /**
     * Reads and parses the endpoint file. A missing file raises an IOException whose message asks
     * the user to reconnect, and Panel shows that message as its status. The size check runs
     * before each write. For example, with 1046000 bytes buffered, a full 4096-byte read would
     * make 1050096, which exceeds MAX_ENDPOINT and fails.
     */
    static JSONObject endpoint(final Context context) throws Exception {
        final File file = endpointFile(context);
        if (!file.isFile()) {
            throw new IOException("请断开后重新连接代理，以启用连接详情");
        }
        try (InputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > MAX_ENDPOINT) {
                    throw new IOException("连接接口信息异常");
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    /**
     * currentTypes and snapshot each return one field of the object that
     * ConnectionSnapshotCache.load gives for the context.
     */
    static JSONObject currentTypes(final Context context) throws Exception {
        return ConnectionSnapshotCache.load(context).types;
    }

    static JSONObject snapshot(final Context context) throws Exception {
        return ConnectionSnapshotCache.load(context).root;
    }

    /**
     * Only paths starting with /globe-egress use the cache, and it has one slot regardless of the
     * rest of the path. Example: with a response stored at 10000 ms, a call at 13500 returns it
     * (3500 < 4000), while a call at 14000 fetches again. A failed fetch throws without touching
     * the cache, so the previous entry remains.
     */
    public static JSONObject request(final Context context, final String path) throws Exception {
        if (path.startsWith("/globe-egress")) {
            final long now = SystemClock.elapsedRealtime();
            final JSONObject cached = globeCached;
            // Egress results are shared for a short time instead of re-requested.
            if (cached != null && now - globeCachedAt < GLOBE_EGRESS_TTL) {
                return cached;
            }
            final JSONObject loaded = request(endpoint(context), path);
            globeCached = loaded;
            // The timestamp is taken after the fetch returns, so the TTL counts from when the
            // response arrived, not when it was requested.
            globeCachedAt = SystemClock.elapsedRealtime();
            return loaded;
        }
        return request(endpoint(context), path);
    }

    /**
     * Sends a plain HTTP GET to the recorded address with the secret as a Bearer token. Connect
     * and read timeouts are 1.8 s each. Any status other than 200 becomes an IOException. The body
     * is capped at MAX_RESPONSE and parsed as one JSON object, and finally disconnects on every
     * path. An empty address fails before any network call.
     */
    static JSONObject request(final JSONObject endpoint, final String path) throws Exception {
        final String authority = endpoint.optString("address");
        if (authority.isEmpty()) {
            throw new IOException("请先重新连接代理，以启用连接详情");
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://" + authority + path)
                .openConnection(java.net.Proxy.NO_PROXY);
        connection.setUseCaches(false);
        connection.setConnectTimeout(1800);
        connection.setReadTimeout(1800);
        connection.setRequestProperty("Authorization", "Bearer " + endpoint.optString("secret"));
        // Redirects are not followed, so a 3xx lands in the non-200 branch below.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("内核连接信息暂不可用");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > MAX_RESPONSE) {
                        throw new IOException("连接数据过多，请稍后重试");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Classifies a connection from its chains array by looking up each tag's type. The first chain
     * entry whose type is non-empty and not direct, selector or urltest returns the proxy label at
     * once. Otherwise the result is the direct label if any direct entry was seen, else the
     * unknown label. Example: ["auto","hk"] with {"auto":"urltest","hk":"vmess"} gives proxy. Tags
     * absent from types read as "" and are ignored, so an empty map always gives unknown.
     */
    public static String kind(final JSONObject item, final JSONObject types) {
        final JSONArray chains = item.optJSONArray("chains");
        boolean direct = false;
        // Selector and urltest groups are skipped; any other known non-direct
        // type in the chain counts as a proxy.
        for (int index = 0; chains != null && index < chains.length(); index += 1) {
            final String type = types.optString(chains.optString(index));
            if ("direct".equals(type)) {
                direct = true;
            } else if (!type.isEmpty() && !"selector".equals(type) && !"urltest".equals(type)) {
                return "代理";
            }
        }
        return direct ? "直连" : "未知出口";
    }

    /**
     * filter is the Panel spinner position: 0 passes everything, 1 needs rule "final" and a proxy
     * classification, 2 needs proxy, 3 needs direct. Any other value, such as -1, passes
     * everything. Example: a "final" connection through a direct chain fails 1 and 2 and passes 3.
     */
    public static boolean matchesFilter(
            final JSONObject item,
            final JSONObject types,
            final int filter) {
        final String traffic = kind(item, types);
        if (filter == 1 && (!"final".equals(item.optString("rule")) || !"代理".equals(traffic))) {
            return false;
        }
        if (filter == 2 && !"代理".equals(traffic)) {
            return false;
        }
        return filter != 3 || "直连".equals(traffic);
    }

    /**
     * Adds a text test on top of the filter: the query must appear, case-insensitively, anywhere
     * in the item's JSON text, keys included. An empty query matches everything. Locale.ROOT keeps
     * case folding independent of the device language.
     */
    public static boolean matches(
            final JSONObject item,
            final JSONObject types,
            final int filter,
            final String query) {
        return matchesFilter(item, types, filter)
                && (query.isEmpty()
                        || item.toString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)));
    }

    /**
     * Builds the multi-line text that LiveDetail shows. Missing metadata becomes an empty object,
     * so those fields print blank. processPath falls back to a placeholder only when the key is
     * absent, an empty host shows a no-domain placeholder, and rule "final" is spelled out as the
     * default route. Byte counts are raw numbers and print 0 when missing.
     */
    public static String detail(final JSONObject item, final JSONObject types) {
        final JSONObject meta = item.optJSONObject("metadata") == null ? new JSONObject() : item.optJSONObject("metadata");
        final String host = meta.optString("host");
        final String rule = item.optString("rule");
        return "应用：" + meta.optString("processPath", "未识别") + "\n"
                + "域名：" + (host.isEmpty() ? "未获取到域名" : host) + "\n"
                + "目标：" + meta.optString("destinationIP") + ":" + meta.optString("destinationPort") + "\n"
                + "协议：" + meta.optString("network") + "\n"
                + "分流：" + kind(item, types) + "\n"
                + "命中规则：" + ("final".equals(rule) ? "默认路由（未命中特定路由规则）" : rule) + "\n"
                + "出口链：" + item.optString("chains") + "\n"
                + "上传：" + item.optLong("upload") + " B\n"
                + "下载：" + item.optLong("download") + " B";
    }

    /**
     * Returns a new array holding only the object entries of source, newest first; a null source
     * gives an empty array. The items themselves are shared, not copied. Start values are compared
     * as strings, so the order is chronological only while all of them share one fixed-width time
     * format.
     */
    static JSONArray ordered(final JSONArray source) {
        final List<JSONObject> items = new ArrayList<>();
        for (int index = 0; source != null && index < source.length(); index += 1) {
            final JSONObject item = source.optJSONObject(index);
            if (item != null) {
                items.add(item);
            }
        }
        Collections.sort(items, (first, second) -> {
            // Newest first; the id breaks ties so the order stays stable.
            final int time = second.optString("start").compareTo(first.optString("start"));
            return time != 0 ? time : first.optString("id").compareTo(second.optString("id"));
        });
        final JSONArray result = new JSONArray();
        for (JSONObject item : items) {
            result.put(item);
        }
        return result;
    }

    /**
     * Each call builds and shows a new independent dialog; nothing prevents several panels from
     * being open at once.
     */
    public static void show(final Context context) {
        new Panel(context).open();
    }

    public static void showDetail(
            final Context context,
            final JSONObject item,
            final JSONObject types) {
        new LiveDetail(context, item, types).open();
    }

    /**
     * Dialog listing the current connections. All fields are read and written on the main thread,
     * except that the worker copies labels when a fetch starts. closed, set on dismiss, stops
     * further ticks and makes late results be dropped. loading keeps at most one fetch in flight
     * per panel.
     */
    static final class Panel {
        static final int MAX_ROWS = 150;
        static final long REFRESH = 2000;
        final Context c;
        final Dialog dialog;
        final Handler main = new Handler(Looper.getMainLooper());
        final LinearLayout column;
        final EditText search;
        final Spinner filter;
        final TextView status;
        final ListView list;
        final Rows adapter;
        /**
         * data holds the last ordered snapshot, types the matching tag-to-type map, labels a
         * processPath-to-app-label cache, and visible the rows the adapter currently serves.
         */
        JSONArray data = new JSONArray();
        JSONObject types = new JSONObject();
        final Map<String, String> labels = new HashMap<>();
        final ArrayList<JSONObject> visible = new ArrayList<>();
        boolean closed;
        boolean loading;
        /**
         * Hash of the rows drawn by the previous render; when a new render produces the same
         * value, the adapter is not notified, which avoids rebinding every row every 2 s.
         */
        long lastRowsSignature = Long.MIN_VALUE;
        /**
         * Refreshes, then reschedules itself while open. refresh returns at once if a fetch is
         * still running, so a slow controller causes skipped polls rather than piled-up requests.
         */
        final Runnable tick = () -> {
            refresh();
            if (!closed) {
                main.postDelayed(this.tick, REFRESH);
            }
        };

        /**
         * Builds the views and listeners but shows nothing; open must be called next. Typing or
         * changing the filter re-renders from the cached data without fetching.
         */
        Panel(final Context context) {
            c = context;
            adapter = new Rows();
            dialog = new Dialog(c);
            column = UiComponents.column(c);
            UiComponents.panel(column);
            column.addView(UiComponents.title(c, "连接详情"));
            search = new EditText(c);
            search.setSingleLine(true);
            search.setHint("搜索域名、应用或包名");
            UiComponents.field(search);
            column.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            filter = new Spinner(c);
            // Positions 0–3 here are exactly the filter values matchesFilter interprets, so
            // reordering this array changes what each choice selects.
            filter.setAdapter(new ArrayAdapter<String>(
                    c,
                    android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"全部连接", "默认代理", "代理", "直连"}) {
                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    final View view = super.getView(position, convertView, parent);
                    if (view instanceof TextView) {
                        UiComponents.text((TextView) view);
                    }
                    return view;
                }

                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                    final View view = super.getDropDownView(position, convertView, parent);
                    view.setBackgroundColor(ThemePalette.surface(c));
                    if (view instanceof TextView) {
                        UiComponents.text((TextView) view);
                    }
                    return view;
                }
            });
            column.addView(filter);
            status = new TextView(c);
            UiComponents.text(status);
            column.addView(status);
            list = new ListView(c);
            list.setDivider(null);
            list.setDividerHeight(0);
            list.setCacheColorHint(0);
            list.setSelector(new ColorDrawable(Color.TRANSPARENT));
            list.setAdapter(adapter);
            // Height 0 with weight 1 lets the list take all the column space left between the
            // status line and the close button.
            column.addView(list, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1));
            final TextView close = new TextView(c);
            close.setText("关闭");
            close.setOnClickListener(view -> dialog.dismiss());
            UiComponents.action(close);
            column.addView(close);
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    render();
                }

                @Override
                public void afterTextChanged(Editable text) {}
            });
            filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                    render();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {}
            });
            // Removing the pending tick stops polling; a fetch already running still completes,
            // but its posted result sees closed and is discarded.
            dialog.setOnDismissListener(dialogInterface -> {
                closed = true;
                main.removeCallbacks(tick);
                // Detach the adapter so it no longer observes this list.
                list.setAdapter(null);
            });
        }

        /**
         * Sizes the window to 94% of the display width and 82% of its height, for example 1015 ×
         * 1968 pixels on a 1080 × 2400 screen, then posts the first tick.
         */
        void open() {
            dialog.setContentView(column);
            dialog.show();
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(
                        (int) (c.getResources().getDisplayMetrics().widthPixels * 0.94),
                        (int) (c.getResources().getDisplayMetrics().heightPixels * 0.82));
            }
            main.post(tick);
        }

        /**
         * Fetches on WORKER: the snapshot's connections, the type map, and app labels for process
         * paths not yet labelled. Errors become status text: connection refused means the proxy
         * isn't running, a timeout has its own text, and anything else shows the exception message
         * or a generic one.
         */
        void refresh() {
            if (closed || loading) {
                return;
            }
            loading = true;
            WORKER.execute(() -> {
                JSONArray loaded = null;
                JSONObject loadedTypes = null;
                String error = null;
                // New process labels are merged back on the UI thread.
                final Map<String, String> resolved = new HashMap<>(labels);
                try {
                    loaded = snapshot(c).optJSONArray("connections");
                    loadedTypes = currentTypes(c);
                    for (int index = 0; loaded != null && index < loaded.length(); index += 1) {
                        final JSONObject meta = loaded.getJSONObject(index).optJSONObject("metadata");
                        if (meta == null) {
                            continue;
                        }
                        final String process = meta.optString("processPath");
                        if (!resolved.containsKey(process)) {
                            String label = process;
                            try {
                                // The text before the first space of processPath is used as the
                                // package name. If the package lookup fails, the raw process
                                // string itself is cached as the label, so it is not looked up
                                // again.
                                final String packageName = process.split(" ", 2)[0];
                                label = c.getPackageManager()
                                        .getApplicationLabel(c.getPackageManager().getApplicationInfo(packageName, 0))
                                        .toString();
                            } catch (final Exception ignored) {
                            }
                            resolved.put(process, label);
                        }
                    }
                } catch (final Exception failure) {
                    error = failure instanceof java.net.ConnectException ? "代理未运行或正在重连"
                            : failure instanceof java.net.SocketTimeoutException ? "读取连接信息超时，请稍后重试"
                            : failure.getMessage() != null ? failure.getMessage() : "读取连接信息失败";
                }
                final String failure = error;
                final JSONArray finalLoaded = loaded;
                final JSONObject finalTypes = loadedTypes;
                // loading is cleared before the closed check, so the flag never stays set. A
                // failed fetch empties the list rather than keeping stale rows.
                main.post(() -> {
                    loading = false;
                    if (closed) {
                        return;
                    }
                    if (failure != null) {
                        // On failure the list is cleared and only the error is shown.
                        data = new JSONArray();
                        types = finalTypes == null ? new JSONObject() : finalTypes;
                        render();
                        status.setText(failure);
                    } else {
                        data = ordered(finalLoaded);
                        types = finalTypes == null ? new JSONObject() : finalTypes;
                        if (labels.size() > 256) {
                            labels.clear();
                        }
                        labels.putAll(resolved);
                        render();
                    }
                });
            });
        }

        /**
         * Filters data by the spinner and the search text, keeps at most MAX_ROWS rows, and
         * compares a signature of the drawn fields to decide whether to notify the adapter. It
         * runs after every fetch and on each keystroke or filter change; the status line is always
         * updated.
         */
        void render() {
            if (closed) {
                return;
            }
            final String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            final int filterIndex = filter.getSelectedItemPosition();
            // The seed includes the filter position, so switching filters changes the signature
            // even when the same rows result. Each shown row then folds in its id, app label,
            // target, port, classification, rule and chain; these are the fields Item.bind draws.
            long signature = filterIndex + 1L;
            final ArrayList<JSONObject> rows = new ArrayList<>(Math.min(MAX_ROWS, data.length()));
            int matched = 0;
            for (int index = 0; index < data.length(); index += 1) {
                final JSONObject item = data.optJSONObject(index);
                if (item == null || !ConnectionInspector.matchesFilter(item, types, filterIndex)) {
                    continue;
                }
                final JSONObject meta = item.optJSONObject("metadata");
                // A null process only means no label is cached for it. The query is then tried
                // against the raw item text alone. A connection without a process path is matched
                // by the placeholder its row shows.
                final String process = meta == null ? "" : meta.has("processPath") ? labels.get(meta.optString("processPath")) : "未识别";
                final boolean queryMatched = query.isEmpty()
                        || item.toString().toLowerCase(Locale.ROOT).contains(query)
                        || process != null && process.toLowerCase(Locale.ROOT).contains(query);
                if (!queryMatched) {
                    continue;
                }
                matched += 1;
                // Matches beyond MAX_ROWS still count toward matched for the status line. Items
                // without metadata are counted but never shown.
                if (rows.size() < MAX_ROWS && meta != null) {
                    final String host = meta.optString("host");
                    final String target = host.isEmpty() ? meta.optString("destinationIP") : host;
                    final String processPath = meta.optString("processPath", "未识别");
                    final String appLabel = labels.get(processPath);
                    final String displayApp = appLabel == null ? processPath : appLabel;
                    signature = mix(mix(mix(mix(mix(mix(mix(signature, item.optString("id")), displayApp), target),
                            meta.optString("destinationPort")), kind(item, types)), item.optString("rule")),
                            item.optString("chains"));
                    rows.add(item);
                }
            }
            final boolean changed = signature != lastRowsSignature;
            lastRowsSignature = signature;
            visible.clear();
            visible.addAll(rows);
            if (changed) {
                adapter.notifyDataSetChanged();
            }
            // Example: 400 connections with 180 matching prints both counts plus the first-150
            // note, since 180 > MAX_ROWS.
            status.setText("当前连接 " + data.length() + " · 匹配 " + matched
                    + (matched > MAX_ROWS ? "（显示前150条）" : "")
                    + "\n每2秒刷新；短连接可能未被采样");
        }

        /**
         * One step of a 64-bit FNV-1a style hash: each char is XORed in, then multiplied by the
         * FNV prime, with overflow wrapping silently. A null text only multiplies, so null and ""
         * give different values. Example: mix(1, "a") is (1 ^ 97) * 1099511628211 = 96 *
         * 1099511628211.
         */
        static long mix(long value, final String text) {
            if (text == null) {
                return value * 1099511628211L;
            }
            for (int index = 0; index < text.length(); index += 1) {
                value = (value ^ text.charAt(index)) * 1099511628211L;
            }
            return value;
        }

        /**
         * Opens a live view of one row using the panel's current type map; that dialog then loads
         * its own types.
         */
        void details(final JSONObject item) {
            showDetail(c, item, types);
        }

        /**
         * Serves the visible list. Item ids are plain positions, so they do not identify a
         * connection across refreshes.
         */
        final class Rows extends BaseAdapter {
            @Override
            public int getCount() {
                return visible.size();
            }

            @Override
            public JSONObject getItem(int index) {
                return visible.get(index);
            }

            @Override
            public long getItemId(int index) {
                return index;
            }

            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                // A recycled view is reused only if it is an Item; otherwise a new row is built.
                final Item row = convertView instanceof Item ? (Item) convertView : new Item();
                row.bind(getItem(index));
                return row;
            }
        }

        final class Item extends FrameLayout {
            final TextView label;

            Item() {
                super(c);
                setPadding(0, UiComponents.dp(c, 8), 0, 0);
                label = new TextView(c);
                label.setTextSize(12);
                label.setClickable(true);
                UiComponents.choice(label);
                addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            /**
             * Shows the same fields that render folds into its signature. The click listener is
             * set again on every bind, so a recycled row opens the connection it currently shows.
             */
            void bind(final JSONObject item) {
                final JSONObject meta = item.optJSONObject("metadata") == null
                        ? new JSONObject() : item.optJSONObject("metadata");
                final String host = meta.optString("host");
                final String target = host.isEmpty() ? meta.optString("destinationIP") : host;
                final String process = meta.optString("processPath", "未识别");
                final String rule = item.optString("rule");
                final String appName = labels.get(process);
                label.setText((appName == null ? process : appName)
                        + "\n" + target + ":" + meta.optString("destinationPort")
                        + "\n" + kind(item, types) + " · "
                        + ("final".equals(rule) ? "默认路由" : rule) + "\n出口 " + item.optString("chains"));
                label.setOnClickListener(view -> details(item));
            }
        }
    }

    /**
     * Dialog that follows one connection by its id, polling the snapshot every 2 s. It stops when
     * the id no longer appears in a successful snapshot, which sets ended, or when the dialog
     * closes. Errors keep the last data and retry.
     */
    static final class LiveDetail {
        static final long REFRESH = 2000;
        final Context c;
        final Dialog dialog;
        final Handler main = new Handler(Looper.getMainLooper());
        final TextView info;
        JSONObject row;
        JSONObject types;
        final String id;
        boolean closed;
        boolean loading;
        boolean ended;
        /**
         * tick only refreshes; the next poll is scheduled from the posted result, so polls start 2
         * s after the previous one finished rather than on a fixed grid.
         */
        final Runnable tick = this::refresh;

        /**
         * Renders the initial row at once so the dialog has content before the first fetch
         * completes.
         */
        LiveDetail(final Context context, final JSONObject initial, final JSONObject initialTypes) {
            c = context;
            row = initial;
            types = initialTypes;
            id = row.optString("id");
            dialog = new Dialog(c);
            final LinearLayout content = UiComponents.column(c);
            UiComponents.panel(content);
            content.addView(UiComponents.title(c, "连接详情"));
            info = new TextView(c);
            info.setTextIsSelectable(true);
            UiComponents.text(info);
            render("每 2 秒刷新");
            final ScrollView scroll = new ScrollView(c);
            scroll.addView(info);
            content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiComponents.dp(c, 300)));
            final TextView close = new TextView(c);
            close.setText("关闭");
            close.setOnClickListener(view -> dialog.dismiss());
            UiComponents.action(close);
            content.addView(close);
            dialog.setContentView(content);
            dialog.setOnDismissListener(ignored -> {
                closed = true;
                main.removeCallbacks(tick);
            });
        }

        /**
         * Width is 90% of the display, height wraps the content; the first refresh is posted after
         * showing.
         */
        void open() {
            dialog.show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(
                        (int) (c.getResources().getDisplayMetrics().widthPixels * 0.9),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
            main.post(tick);
        }

        void render(final String status) {
            info.setText(detail(row, types) + "\n\n" + status);
        }

        /**
         * Looks up the connection by id in a fresh snapshot. A missing connections array and an
         * empty id are both reported as errors, which keep the dialog polling; only a successful
         * snapshot without the id ends it.
         */
        void refresh() {
            if (closed || ended || loading) {
                return;
            }
            loading = true;
            WORKER.execute(() -> {
                JSONObject match = null;
                JSONObject loadedTypes = null;
                String error = null;
                try {
                    final JSONArray loaded = snapshot(c.getApplicationContext()).optJSONArray("connections");
                    if (loaded == null) {
                        throw new IOException("连接列表暂不可用");
                    }
                    for (int index = 0; index < loaded.length(); index += 1) {
                        final JSONObject item = loaded.optJSONObject(index);
                        if (item != null && !id.isEmpty() && id.equals(item.optString("id"))) {
                            match = item;
                            break;
                        }
                    }
                    if (id.isEmpty()) {
                        throw new IOException("连接标识缺失，无法实时更新");
                    }
                    // Types are loaded only after the search, and they are applied only on the
                    // success path, so a null here is never stored.
                    loadedTypes = currentTypes(c);
                } catch (final Exception failure) {
                    error = failure instanceof java.net.ConnectException ? "代理未运行或正在重连"
                            : failure instanceof java.net.SocketTimeoutException ? "读取连接信息超时"
                            : failure.getMessage();
                    if (error == null) {
                        error = "读取连接信息失败";
                    }
                }
                final JSONObject finalMatch = match;
                final JSONObject finalTypes = loadedTypes;
                final String finalError = error;
                main.post(() -> {
                    loading = false;
                    if (closed) {
                        return;
                    }
                    // Three outcomes: an error keeps the old row with a retry note, no match marks
                    // the connection ended and shows the last sample, and a match replaces row and
                    // types and stamps the local time as HH:mm:ss.
                    if (finalError != null) {
                        render(finalError + "，稍后重试（保留上次数据）");
                    } else if (finalMatch == null) {
                        ended = true;
                        render("连接已结束 · 以上为最后一次采样数据");
                    } else {
                        row = finalMatch;
                        types = finalTypes;
                        render("每 2 秒刷新 · " + new SimpleDateFormat(
                                "HH:mm:ss", Locale.getDefault()).format(new Date()) + " 更新");
                    }
                    // Once ended, no further tick is posted, so polling for this dialog stops for
                    // good.
                    if (!ended) {
                        main.postDelayed(tick, REFRESH);
                    }
                });
            });
        }
    }
}
