/*
 * Shows the device's live connections on a globe rendered in a WebView, beside a scrollable legend
 * of exit nodes and destination countries. Attachment, scrolling, layout, visibility and drawer
 * movement all call reconcile, which turns the live flag on or off, pauses or resumes the WebView,
 * and starts or stops a 2-second tick. Each tick calls request. On the shared worker, request
 * builds the page once, snapshots connections, queries the controller and builds the topology. The
 * result comes back to the main thread and is dropped if epoch has changed; otherwise it fills the
 * arrays, the legend rows and the JSON state pushed into the page.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.nekohasekai.sagernet.ktx.AsyncsKt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GlobalGlobeCard extends LinearLayout {
    /**
     * Asset reads and controller queries run on this executor. Every result is posted back to the
     * main looper before it touches a view.
     */
    private static final ExecutorService WORKER = AsyncsKt.SHARED_EXECUTOR;
    /**
     * Page markup with the three textures inlined. It is built once by the first successful
     * request and then reused by every instance.
     */
    private static String cachedHtml;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinearLayout legend;
    private final LinearLayout exitLegend;
    private final ScrollView countryScroll;
    private final FrameLayout body;
    private final TextView caption;
    /**
     * Reused by available() as the output of getGlobalVisibleRect, so no Rect is allocated on each
     * check.
     */
    private final Rect visible = new Rect();
    private final List<CountryRow> countryRows = new ArrayList<>();
    private final List<CountryRow> exitRows = new ArrayList<>();
    private WebView web;
    private ViewTreeObserver observer;
    private String html;
    /**
     * The last state string pushed to the page, so an identical state is not sent again. It is set
     * to null after a page load and on detach, which forces the next sendState through.
     */
    private String lastState;
    private boolean autoRotate = true;
    /**
     * The latest topology arrays from GlobeTopology.build. The publish step replaces a missing
     * array with an empty one, so these are never null.
     */
    private JSONArray countries = new JSONArray();
    private JSONArray nodes = new JSONArray();
    private JSONArray links = new JSONArray();
    /**
     * Together with lastDark, this lets refreshAppearance restyle only on its first call and
     * whenever dark mode flips.
     */
    private boolean themeApplied;
    private boolean lastDark;
    /**
     * Set by onPageFinished. sendState and legend clicks do nothing until the page has loaded.
     */
    private boolean loaded;
    /**
     * Allows at most one request in flight. It is cleared on the main thread when the result
     * arrives, even when that result is then discarded as stale.
     */
    private boolean loading;
    /**
     * Once creating the WebView fails, it is never tried again for this instance and the fallback
     * text stays.
     */
    private boolean webFailed;
    private boolean live;
    /**
     * Increased whenever the card stops being live or is detached. A request keeps the value it
     * started with and discards its result if the value has changed since.
     */
    private int epoch;
    private final Runnable changed = this::reconcile;
    private final ViewTreeObserver.OnScrollChangedListener scrolled = this::reconcile;
    private final ViewTreeObserver.OnGlobalLayoutListener laidOut = this::reconcile;
    /**
     * reconcile can set live to false and remove pending ticks. The second check stops the tick
     * from rescheduling itself in that case. Otherwise it starts a new request and runs again
     * after 2000 ms.
     */
    private final Runnable tick = () -> {
        if (!live) return;
        reconcile();
        if (!live) return;
        request();
        main.postDelayed(this.tick, 2000);
    };

    /**
     * Builds a 22dp header, then a stage row holding the globe host and the legend. The globe host
     * is `body`, which takes all remaining width through weight 1.
     */
    public GlobalGlobeCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(16), dp(14), dp(16), dp(14));
        UiComponents.routingCard(this);
        setClipToOutline(true);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("全球连接", 15, true);
        caption = text("暂停自转 · 双指缩放", 11, false);
        UiComponents.secondary(caption);
        caption.setContentDescription("切换地球自转，双击地球可重置视角");
        // The toggle takes effect in the page at once through sendState, and only once the page
        // has loaded.
        caption.setOnClickListener(view -> {
            autoRotate = !autoRotate;
            caption.setText(autoRotate ? "暂停自转 · 双指缩放" : "恢复自转 · 双指缩放");
            sendState();
        });
        header.addView(title, new LinearLayout.LayoutParams(0, dp(22), 1));
        header.addView(caption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(22)));
        addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(22)));

        // Weight 1 with zero height lets the stage fill all card height left below the header.
        LinearLayout stage = new LinearLayout(context);
        stage.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams stageParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        stageParams.topMargin = dp(6);
        addView(stage, stageParams);

        body = new FrameLayout(context);
        stage.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        legend = new LinearLayout(context);
        legend.setOrientation(VERTICAL);
        legend.setGravity(Gravity.TOP);
        // The legend sits in a ScrollView subclass that decides, for each gesture, whether the
        // card's parent may take the touch.
        countryScroll = new CountryScroll(context);
        countryScroll.setVerticalScrollBarEnabled(false);
        countryScroll.setFillViewport(true);
        countryScroll.setNestedScrollingEnabled(true);
        countryScroll.addView(legend, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams legendParams = new LinearLayout.LayoutParams(
                dp(88), LinearLayout.LayoutParams.MATCH_PARENT);
        legendParams.setMarginStart(dp(4));
        stage.addView(countryScroll, legendParams);

        // exitLegend is the first child of legend, so exit rows always appear above the country
        // rows added after it.
        exitLegend = new LinearLayout(context);
        exitLegend.setOrientation(VERTICAL);
        legend.addView(exitLegend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets the legend width before measuring. UNSPECIFIED is skipped because its size carries
        // no limit.
        if (countryScroll != null && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                    - getPaddingRight();
            boolean largeText = getResources().getConfiguration().fontScale > 1.25f;
            // With available = 300dp at normal font scale: 0.28 × 300 = 84, min(104, 84) = 84,
            // max(80, 84) = 84. The target is then min(84, max(64, 150)) = 84dp. With available =
            // 100dp, maximum becomes 80 and the target is min(80, max(64, 50)) = 64dp.
            int maximum = Math.max(
                    dp(largeText ? 96 : 80),
                    Math.min(dp(largeText ? 128 : 104), Math.round(available * 0.28f)));
            int target = Math.min(maximum, Math.max(dp(64), available / 2));
            countryScroll.getLayoutParams().width = target;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Makes a single-line TextView sized in sp, using the medium sans-serif face when strong,
     * styled through UiComponents.text.
     */
    private TextView text(String value, int sp, boolean strong) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sp);
        view.setSingleLine(true);
        view.setIncludeFontPadding(false);
        if (strong) {
            view.setTypeface(Typeface.create("sans-serif-medium",
                    Typeface.NORMAL));
        }
        UiComponents.text(view);
        return view;
    }

    private int dp(float value) {
        return UiComponents.dp(getContext(), value);
    }

    /**
     * reconcile calls this on every pass, so the dark-mode comparison keeps most calls to a single
     * check. A real change restyles the whole card and pushes the new dark flag to the page.
     */
    public void refreshAppearance() {
        if (caption == null) return;
        boolean dark = ThemePalette.dark(getContext());
        if (themeApplied && lastDark == dark) return;
        themeApplied = true;
        lastDark = dark;
        UiComponents.refresh(this);
        sendState();
    }

    /**
     * The card counts as available only when it is attached, shown, in a visible window, and the
     * body is laid out with more than 20dp of it on screen. The drawer must also not be moving.
     */
    private boolean available() {
        return isAttachedToWindow()
                && isShown()
                && getWindowVisibility() == VISIBLE
                && body.getHeight() > 0
                && body.getGlobalVisibleRect(visible)
                && visible.height() > dp(20)
                && !DrawerWorkGate.isMoving(this);
    }

    private void reconcile() {
        // Java runs field initialisers after the superclass constructor, so a callback that
        // arrives earlier finds these fields null.
        if (main == null || body == null || caption == null) return;
        boolean next = available();
        refreshAppearance();
        // Nothing below runs unless live actually changes, so the many listener calls stay cheap.
        if (next == live) return;
        live = next;
        // Clearing the pending tick first means at most one tick is ever queued.
        main.removeCallbacks(tick);
        if (live) {
            if (web != null) web.onResume();
            sendState();
            request();
            main.postDelayed(tick, 2000);
        } else {
            // Bumping epoch drops the result of any request still running. The state, with paused
            // true, is sent before the WebView is paused so the page receives it.
            epoch++;
            sendState();
            if (web != null) web.onPause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        HomeSwipeController.exclusiveTouch(countryScroll, true);
        DrawerWorkGate.observe(this, changed);
        // The observer is kept so the listeners can be removed from the same instance on detach,
        // as long as it is still alive.
        observer = getViewTreeObserver();
        observer.addOnScrollChangedListener(scrolled);
        observer.addOnGlobalLayoutListener(laidOut);
        post(changed);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops all callbacks and invalidates any in-flight request without going through
        // reconcile. It then destroys the WebView, so a later publish recreates it through
        // createWeb because web is null.
        DrawerWorkGate.unobserve(this);
        DrawerWorkGate.cancel(this);
        main.removeCallbacks(tick);
        main.removeCallbacks(changed);
        epoch++;
        live = false;
        HomeSwipeController.exclusiveTouch(countryScroll, false);
        if (observer != null && observer.isAlive()) {
            observer.removeOnScrollChangedListener(scrolled);
            observer.removeOnGlobalLayoutListener(laidOut);
        }
        observer = null;
        if (web != null) {
            HomeSwipeController.exclusiveTouch(web, false);
            loaded = false;
            web.stopLoading();
            web.onPause();
            body.removeView(web);
            web.destroy();
            web = null;
            // The new page after re-attachment will need the full state, so the duplicate check is
            // reset.
            lastState = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        reconcile();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        reconcile();
    }

    /**
     * Reads a whole asset into memory. The limit is checked before each write, so the output never
     * grows beyond maxBytes. For example, reading index.html against 262144 bytes fails as soon as
     * one more chunk would pass that total.
     */
    private static byte[] asset(Context context, String name, int maxBytes) throws Exception {
        try (InputStream input = context.getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (output.size() + read > maxBytes) throw new IOException("Globe asset too large");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private void request() {
        if (!live || loading) return;
        // When DrawerWorkGate defers the work, `changed` is handed over to run reconcile later,
        // and loading stays false.
        if (DrawerWorkGate.defer(this, changed)) return;
        loading = true;
        int generation = epoch;
        // The worker uses the application context rather than this view's context.
        Context applicationContext = getContext().getApplicationContext();
        WORKER.execute(() -> {
            // If any step below throws, next stays an empty object. The legend then empties and
            // the page receives empty arrays.
            JSONObject next = new JSONObject();
            try {
                String markup = cachedHtml;
                // The first request builds the page: index.html is capped at 256 KiB and each WebP
                // texture at 1 MiB. Each texture is base64-inlined into its @@EARTH_…@@
                // placeholder as a data URL, the only kind of resource the WebView client lets
                // through.
                if (markup == null) {
                    markup = new String(asset(applicationContext, "globe/index.html",
                            256 * 1024), StandardCharsets.UTF_8);
                    String[] names = {"daymap", "nightmap", "clouds"};
                    String[] tokens = {"DAY", "NIGHT", "CLOUDS"};
                    for (int i = 0; i < names.length; i++) {
                        String encoded = Base64.encodeToString(asset(applicationContext,
                                "globe/earth-" + names[i] + ".webp", 1024 * 1024), Base64.NO_WRAP);
                        markup = markup.replace("@@EARTH_" + tokens[i] + "@@",
                                "data:image/webp;base64," + encoded);
                    }
                    cachedHtml = markup;
                }
                JSONArray connections = ConnectionInspector.snapshot(applicationContext)
                        .optJSONArray("connections");
                JSONObject types = ConnectionInspector.currentTypes(applicationContext);
                StringBuilder query = new StringBuilder();
                query.append("/globe-egress?network=")
                        .append(URLEncoder.encode(networkKey(applicationContext), "UTF-8"));
                Set<String> tags = new TreeSet<>();
                // Counts connections per destination IP. Connections without metadata or without
                // an address are left out.
                Map<String, Integer> endpoints = new HashMap<>();
                for (int i = 0; connections != null && i < connections.length(); i++) {
                    JSONObject item = connections.optJSONObject(i);
                    if (item == null) continue;
                    JSONObject metadata = item.optJSONObject("metadata");
                    String address = metadata == null ? "" :
                            metadata.optString("destinationIP");
                    if (!address.isEmpty()) {
                        endpoints.put(address, endpoints.containsKey(address) ?
                                endpoints.get(address) + 1 : 1);
                    }
                    // Collects the outbound tags of proxied connections, leaving out direct, block
                    // and dns types. The TreeSet removes duplicates and sorts, so the
                    // alphabetically first 128 tags are sent.
                    String tag = GlobeTopology.tag(item, types);
                    String type = GlobeTopology.type(item, types);
                    if (!tag.isEmpty() && !"direct".equals(type) && !"block".equals(type)
                            && !"dns".equals(type)) {
                        tags.add(tag);
                    }
                }
                int count = 0;
                for (String tag : tags) {
                    // Because of the post-increment, exactly 128 tags pass before the loop breaks.
                    // The address loop below allows 256 the same way.
                    if (count++ >= 128) break;
                    query.append("&tag=").append(URLEncoder.encode(tag, "UTF-8"));
                }
                // Most frequently contacted addresses first
                List<String> addresses = new ArrayList<>(endpoints.keySet());
                // Orders addresses by count, highest first, and then by address string. Counts
                // a:3, b:5, c:3 give the order b, a, c.
                Collections.sort(addresses, (left, right) -> {
                    int byCount = Integer.compare(endpoints.get(right), endpoints.get(left));
                    return byCount != 0 ? byCount : left.compareTo(right);
                });
                int requestedEndpoints = 0;
                for (String address : addresses) {
                    if (requestedEndpoints++ >= 256) break;
                    query.append("&ip=").append(URLEncoder.encode(address, "UTF-8"));
                }
                JSONObject status;
                // A failed controller query does not abort the build. GlobeTopology.build still
                // runs, with a status that carries client_error set to controller_timeout or
                // controller_error.
                try {
                    status = ConnectionInspector.request(applicationContext, query.toString());
                } catch (Exception error) {
                    status = new JSONObject().put("client_error",
                            error instanceof SocketTimeoutException ?
                                    "controller_timeout" : "controller_error");
                }
                next = GlobeTopology.build(connections, types, status);
            } catch (Exception error) {
                Log.w("GlobalGlobeCard", "Unable to read globe connections", error);
            }
            // Read again from the cache. It is null if building the page failed, and then no
            // WebView is created.
            String markup = cachedHtml;
            JSONObject finalNext = next;
            main.post(() -> {
                // Cleared before the stale check, so the next tick can start a fresh request
                // either way.
                loading = false;
                if (generation != epoch || !available()) return;
                // The same epoch and visibility checks run again inside the published callback
                // before any state is replaced.
                DrawerWorkGate.publish(this, () -> {
                    if (generation != epoch || !available()) return;
                    countries = finalNext.optJSONArray("countries");
                    if (countries == null) countries = new JSONArray();
                    nodes = finalNext.optJSONArray("nodes");
                    if (nodes == null) nodes = new JSONArray();
                    links = finalNext.optJSONArray("links");
                    if (links == null) links = new JSONArray();
                    html = markup;
                    // The WebView is created lazily on the first publish that has markup, unless
                    // creation already failed once.
                    if (web == null && !webFailed && markup != null) {
                        createWeb();
                    }
                    renderCountries();
                    sendState();
                });
            });
        });
    }

    /**
     * Lists the string form of every network that has internet capability and is not a VPN
     * transport. The list is sorted so the key stays stable, then formatted by List.toString as
     * "[x, y]". Any exception falls back to "network".
     */
    private static String networkKey(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            List<String> parts = new ArrayList<>();
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities == null || !capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        || capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN)) continue;
                parts.add(network.toString());
            }
            Collections.sort(parts);
            return parts.toString();
        } catch (Exception ignored) {
            return "network";
        }
    }

    private void createWeb() {
        // Configures the WebView with JavaScript on, file and content access off, network loads
        // blocked, no DOM storage and no cache.
        try {
            web = new WebView(getContext());
            // A transparent background lets the card's own background show around the globe.
            web.setBackgroundColor(0);
            web.setLongClickable(false);
            web.setContentDescription("写实昼夜地球与大气辉光：自动绕地轴旋转，可自由拖动、双指缩放，点击右侧已连接国家或地区切换视角");
            HomeSwipeController.exclusiveTouch(web, true);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setBlockNetworkLoads(true);
            settings.setDomStorageEnabled(false);
            settings.setSupportZoom(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            web.setOverScrollMode(View.OVER_SCROLL_NEVER);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String address) {
                    // Returning true keeps every navigation from loading in this WebView, so the
                    // page never leaves.
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(
                        WebView view, WebResourceRequest request) {
                    return true;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebView view, String address) {
                    return resource(address);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebView view, WebResourceRequest request) {
                    return resource(request.getUrl().toString());
                }

                // Returning null lets inline WebP data URLs load normally. Every other request
                // gets an empty text/plain response.
                private WebResourceResponse resource(String address) {
                    if (address != null && address.startsWith("data:image/webp;base64,")) {
                        return null;
                    }
                    return blocked();
                }

                private WebResourceResponse blocked() {
                    return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                }

                @Override
                public void onPageFinished(WebView view, String address) {
                    // Only the current WebView counts, so a destroyed earlier instance finishing
                    // late changes nothing. If the card stopped being live during the load, the
                    // view is paused again.
                    if (web == view) {
                        loaded = true;
                        lastState = null;
                        sendState();
                        if (!live) view.onPause();
                    }
                }
            });
            web.setOnTouchListener(new View.OnTouchListener() {
                // On the first finger down and on each extra finger, rotate becomes true. While it
                // is true, the parent is told not to intercept until up or cancel, so dragging and
                // pinching stay on the globe.
                boolean rotate;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int action = event.getActionMasked();
                    ViewParent parent = view.getParent();
                    if (action == MotionEvent.ACTION_DOWN) rotate = true;
                    if (action == MotionEvent.ACTION_POINTER_DOWN) rotate = true;
                    if (parent != null) {
                        boolean drag = rotate
                                && action != MotionEvent.ACTION_UP
                                && action != MotionEvent.ACTION_CANCEL;
                        parent.requestDisallowInterceptTouchEvent(drag);
                    }
                    // While the card is paused, touches are consumed here and never reach the
                    // page. While live, returning false lets the WebView handle them.
                    return !live;
                }
            });
            body.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The page loads from the inlined markup under an https base URL.
            web.loadDataWithBaseURL("https://globe.app.example/", html,
                    "text/html", "UTF-8", null);
        } catch (RuntimeException | LinkageError error) {
            webFailed = true;
            if (web != null) {
                HomeSwipeController.exclusiveTouch(web, false);
                body.removeView(web);
                web.destroy();
                web = null;
            }
            TextView failure = text("当前系统无法加载 3D 地球", 12, false);
            UiComponents.secondary(failure);
            failure.setGravity(Gravity.CENTER);
            body.addView(failure, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Log.w("GlobalGlobeCard", "WebView unavailable", error);
        }
    }

    /**
     * Serialises the dark flag, paused (= !live), autoRotate and the three arrays into one object,
     * then calls Globe.setState only if the page defines window.Globe.
     */
    private void sendState() {
        if (web == null || !loaded) return;
        try {
            String next = new JSONObject()
                    .put("dark", ThemePalette.dark(getContext()))
                    .put("paused", !live)
                    .put("autoRotate", autoRotate)
                    .put("countries", countries)
                    .put("nodes", nodes)
                    .put("links", links)
                    .toString();
            if (next.equals(lastState)) return;
            lastState = next;
            web.evaluateJavascript("window.Globe&&Globe.setState(" + next + ")", null);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Skips setText when the text is unchanged, because every tick rebinds every row.
     */
    private static void setText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    /**
     * Brings the legend rows in line with the data. Nodes whose role is "exit" fill exitRows and
     * countries fill countryRows. Extra rows are removed from the end, and a row is appended when
     * the index reaches the list size. For example, 3 exit rows and 1 exit node leave one row,
     * rebound.
     */
    private void renderCountries() {
        List<JSONObject> exits = new ArrayList<>();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            if (node != null && "exit".equals(node.optString("role"))) exits.add(node);
        }
        while (exitRows.size() > exits.size()) {
            exitLegend.removeView(exitRows.remove(exitRows.size() - 1));
        }
        for (int i = 0; i < exits.size(); i++) {
            if (i == exitRows.size()) {
                CountryRow created = new CountryRow(true);
                exitRows.add(created);
                exitLegend.addView(created, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(22)));
            }
            exitRows.get(i).bind(exits.get(i));
        }
        while (countryRows.size() > countries.length()) {
            CountryRow removed = countryRows.remove(countryRows.size() - 1);
            legend.removeView(removed);
        }
        for (int i = 0; i < countries.length(); i++) {
            if (i == countryRows.size()) {
                CountryRow created = new CountryRow();
                countryRows.add(created);
                // Country row height grows with font scales above 1, so 1.3 gives about 28.6dp.
                // Exit rows stay fixed at 22dp.
                float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
                legend.addView(created, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(22 * fontScale)));
            }
            countryRows.get(i).bind(countries.optJSONObject(i));
        }
    }

    /**
     * A legend line with an ellipsised name and a connection count. Tapping it turns the globe to
     * the bound code, but only once the page has loaded and the card is live.
     */
    private final class CountryRow extends LinearLayout {
        private final TextView name;
        private final TextView number;
        private final boolean exit;
        private String code;

        CountryRow() {
            this(false);
        }

        CountryRow(boolean exit) {
            super(GlobalGlobeCard.this.getContext());
            this.exit = exit;
            setGravity(Gravity.CENTER_VERTICAL);
            name = text("", 11, false);
            name.setEllipsize(TextUtils.TruncateAt.END);
            UiComponents.secondary(name);
            number = text("", 11, true);
            UiComponents.text(number);
            addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            addView(number, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            setPadding(0, 0, dp(3), 0);
            setOnClickListener(view -> {
                if (web == null || !loaded || !live) return;
                web.evaluateJavascript((exit ? "window.Globe&&Globe.focusNode(" :
                                "window.Globe&&Globe.focusCountry(") +
                        JSONObject.quote(code) + ")", null);
            });
        }

        /**
         * Exit rows focus by the node's "id" and country rows by its "code". A missing "name"
         * falls back to the localised country name for "code". The spoken description adds the
         * count and, for exits, the number of member nodes.
         */
        void bind(JSONObject country) {
            code = country.optString(exit ? "id" : "code");
            String label = country.optString("name",
                    GlobeCountries.name(country.optString("code"), Locale.getDefault()));
            if (exit) label = "出口·" + label;
            GlobalGlobeCard.setText(name, label);
            GlobalGlobeCard.setText(number, String.valueOf(country.optInt("count")));
            setContentDescription(label + "，" + country.optInt("count") + " 个连接" +
                    (exit ? "，复用 " + country.optInt("members") + " 个节点" : "") +
                    "，点击切换地球视角");
        }
    }

    /**
     * Takes the gesture from the parent on down. On each move it keeps the gesture only when the
     * motion is at least as vertical as horizontal and the list can still scroll that way.
     * Example: dy = +30 and dx = 10 is vertical; dragging down scrolls toward the top, so at the
     * top canScrollVertically(-1) is false and the parent may take over.
     */
    private static final class CountryScroll extends ScrollView {
        private float x;
        private float y;

        CountryScroll(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            ViewParent parent = getParent();
            if (action == MotionEvent.ACTION_DOWN) {
                x = event.getX();
                y = event.getY();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (parent != null) {
                    float dy = event.getY() - y;
                    float dx = event.getX() - x;
                    boolean vertical = Math.abs(dy) >= Math.abs(dx);
                    parent.requestDisallowInterceptTouchEvent(vertical && canScrollVertically(
                            dy > 0 ? -1 : 1));
                }
            } else if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_CANCEL) {
                if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
