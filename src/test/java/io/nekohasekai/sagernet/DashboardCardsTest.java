/*
 * Robolectric tests that drive the main activity's dashboard page and the settings' connection
 * inspector against real loopback sockets, a started ProxyService and scripted HTTP answers. setUp
 * opens a loopback destination server whose accepted sockets are held open, picks a mixed port and
 * clears two static snapshot caches; tearDown closes every socket, destroys each started service
 * and waits for the proxy to be down. Nodes are socks share links pointing at the destination, so
 * anything sent through the proxy lands there. FixedHosts replaces the JVM's http and https URL
 * handlers so the speed test and IP quality cards get scripted responses, and the view helpers
 * find cards and texts by walking the view tree.
 */
package io.nekohasekai.sagernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import io.nekohasekai.sagernet.bg.AppTrafficFile;
import io.nekohasekai.sagernet.bg.ProxyService;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.GroupManager;
import io.nekohasekai.sagernet.database.ProfileManager;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.database.ProxyGroup;
import io.nekohasekai.sagernet.database.RuleEntity;
import io.nekohasekai.sagernet.database.SagerDatabase;
import io.nekohasekai.sagernet.fmt.ConfigBuilderKt;
import io.nekohasekai.sagernet.fmt.ShareLinks;
import io.nekohasekai.sagernet.ui.ConnectionInspector;
import io.nekohasekai.sagernet.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6: the cards of the dashboard page (drawer → 流量). Native graphics, because only then
 * does Robolectric mark the window visible, and the cards refresh only while it is.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class DashboardCardsTest {

    /**
     * The names under which the AI and Telegram routing cards store their rules; rule looks rules
     * up by these exact names, so they must match what the cards save.
     */
    private static final String AI_RULE = "晨星 · 主流 AI 聚合分流";
    private static final String TELEGRAM_RULE = "晨星 · Telegram 统一分流";

    /** Where the connections made through the proxy go; it accepts and holds them. */
    private ServerSocket destination;
    /**
     * Holds both the sockets the destination accepts and the client sockets from throughProxy, so
     * tearDown can close them all; it is synchronized because the accept thread adds to it while
     * the test thread reads it.
     */
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each service started by connect is kept here so tearDown can destroy it.
     */
    private final List<ServiceController<ProxyService>> services = new ArrayList<>();
    /**
     * Only the globe test creates this server, so tearDown stops it only when it is set.
     */
    private HttpServer controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, with a backlog of 50; that port is the target of
        // every socks node addNode creates and of every throughProxy connection.
        destination = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop ends when tearDown closes the server and accept throws; each accepted
        // socket gets its own holder thread.
        daemon(() -> {
            try {
                while (true) {
                    Socket accepted = destination.accept();
                    sockets.add(accepted);
                    // Holds the connection until the other side ends it.
                    daemon(() -> {
                        // try-with-resources closes the socket once read returns -1 because the
                        // peer closed, or once read throws.
                        try (Socket socket = accepted; InputStream input = socket.getInputStream()) {
                            while (input.read() != -1) ;
                        } catch (IOException ignored) {
                        }
                    });
                }
            } catch (IOException closed) {
            }
        });
        // The mixed inbound port comes from TestSupport.freePort; throughProxy and the IP quality
        // assertion read the same value back from DataStore.
        DataStore.INSTANCE.setMixedPort(TestSupport.freePort());
        // Robolectric starts each test's clock afresh, and these snapshot caches are static, so
        // a snapshot from an earlier test would count as fresh.
        for (String[] cache : new String[][]{{"ConnectionSnapshotCache", "cached"}, {"ConnectionInspector", "globeCached"}}) {
            // The caches are private static fields reached by reflection through the class name
            // under the ui package; a renamed class or field makes forName or getDeclaredField
            // throw, so every test fails in setUp.
            java.lang.reflect.Field field = Class.forName("io.nekohasekai.sagernet.ui." + cache[0]).getDeclaredField(cache[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Daemon threads never keep the test JVM alive, even while blocked in accept or read.
     */
    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void tearDown() throws Exception {
        // ANSWERS is static and the URL handler factory stays installed across tests, so one
        // test's scripted hosts must be cleared here or the next test would still get them.
        FixedHosts.ANSWERS.clear();
        // toArray takes a snapshot, since the accept thread may still add to the list while this
        // loop runs.
        for (Socket socket : sockets.toArray(new Socket[0])) socket.close();
        for (ServiceController<ProxyService> service : services) service.destroy();
        // Waits until the service state no longer allows stopping, so the next test does not begin
        // while this test's proxy is still running.
        TestSupport.waitTicking(() -> !DataStore.INSTANCE.getServiceState().getCanStop());
        // Closing the server makes accept throw, which ends the accept thread.
        destination.close();
        if (controller != null) controller.stop(0);
    }

    // ---- 1. app traffic ranking ----

    @Test
    public void rankingCardShowsTheTopFiveOfTheTrafficFile() throws Exception {
        // launch drives the activity through Robolectric's setup, that is created, started,
        // resumed and made visible.
        MainActivity activity = launch();
        View card = card(openDashboard(activity), "应用流量排行");
        // With no traffic file yet, the card shows its empty text.
        TestSupport.waitTicking(() -> shows(card, "暂无应用流量记录\n连接代理后自动统计"));

        // The shape ProxyService's AppTrafficFile writes: one {package, upload, download} per app.
        String self = activity.getPackageName();
        // Six apps, one more than the card lists. Upload plus download gives 1000, 5000, 7000,
        // 2000, 6000 and 4000, so com.example.sixth with 1000 is the one left out.
        JSONArray traffic = new JSONArray()
                .put(app("com.example.sixth", 900, 100))
                .put(app("com.example.third", 2000, 3000))
                .put(app("unknown", 3000, 4000))
                .put(app("com.example.fifth", 1000, 1000))
                .put(app(self, 1000, 5000))
                .put(app("com.example.fourth", 3000, 1000));
        // The file is written directly into the no-backup directory the card reads; the card picks
        // it up on a later refresh, which is why the rows are waited for below.
        Files.write(new File(activity.getNoBackupFilesDir(), "proxy-app-traffic.json").toPath(),
                traffic.toString().getBytes(StandardCharsets.UTF_8));

        // The app's own package is expected under its application label rather than its package
        // name.
        String own = activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString();
        // Ranked by total, descending: unknown 7000 shown as 未识别应用, own app 6000, third 5000,
        // fourth 4000, fifth 2000; packages that are not installed keep their package name.
        String[] expected = {
                row(activity, 1, "未识别应用", 7000), row(activity, 2, own, 6000),
                row(activity, 3, "com.example.third", 5000), row(activity, 4, "com.example.fourth", 4000),
                row(activity, 5, "com.example.fifth", 2000)};
        // Waits until five rows are shown before comparing the whole list, since the rows arrive
        // on a later refresh.
        TestSupport.waitTicking(() -> rankingRows(card).size() == 5);
        assertEquals(List.of(expected), rankingRows(card));
        assertFalse(shows(card, "暂无应用流量记录\n连接代理后自动统计"));
    }

    @Test
    public void trafficFileBooksEachConnectionUnderItsAppAndTheRestUnderUnknown() throws Exception {
        MainActivity activity = launch();
        View card = card(openDashboard(activity), "应用流量排行");
        // The writer is driven directly with record(total upload, total download, supplier of
        // /connections entries); whatever the connections cannot account for is booked under
        // unknown.
        AppTrafficFile writer = new AppTrafficFile(activity);
        // A processPath of a package followed by a space and a number is booked under the package
        // alone, as the expected com.example.mail shows.
        JSONArray first = new JSONArray()
                .put(counted("1", "com.example.mail 1001", 1000, 3000))
                .put(counted("2", "com.example.chat", 200, 1000))
                .put(counted("3", null, 100, 500));
        // First sample: totals of 1500 up and 5000 down against connections summing to 1300 and
        // 4500.
        writer.record(1500, 5000, () -> first);
        // Connection 2 has closed and 4 is new: only what each grew by since the last call counts.
        JSONArray second = new JSONArray()
                .put(counted("1", "com.example.mail 1001", 1500, 5000))
                .put(counted("4", "com.example.chat", 300, 1500));
        // Traced: mail grows to 1500/5000; chat adds 200/1000 from connection 2 and 300/1500 from
        // the new connection 4, giving 500/2500; unknown takes the rest of the 2500/9000 totals,
        // 2500−1500−500 = 500 up and 9000−5000−2500 = 1500 down, which covers connection 3's
        // unnamed 100/500.
        writer.record(2500, 9000, () -> second);

        JSONArray file = new JSONArray(new String(Files.readAllBytes(
                new File(activity.getNoBackupFilesDir(), "proxy-app-traffic.json").toPath()), StandardCharsets.UTF_8));
        List<String> booked = new ArrayList<>();
        for (int i = 0; i < file.length(); i++) {
            JSONObject item = file.getJSONObject(i);
            booked.add(item.getString("package") + " " + item.getLong("upload") + "/" + item.getLong("download"));
        }
        assertEquals(List.of("com.example.mail 1500/5000", "com.example.chat 500/2500", "unknown 500/1500"), booked);
        TestSupport.waitTicking(() -> rankingRows(card).size() == 3);
        // Ranked by total: mail 1500+5000 = 6500, chat 500+2500 = 3000, unknown 500+1500 = 2000,
        // shown as 未识别应用.
        assertEquals(List.of(row(activity, 1, "com.example.mail", 6500), row(activity, 2, "com.example.chat", 3000),
                row(activity, 3, "未识别应用", 2000)), rankingRows(card));
    }

    /** A /connections entry with its byte counts, named for process (none when null). */
    private static JSONObject counted(String id, String process, long upload, long download) throws Exception {
        // Every counted entry shares one destination and the proxy chain, so only the process and
        // the byte counts differ between them.
        JSONObject item = connection(id, "203.0.113.7", "proxy").put("upload", upload).put("download", download);
        // metadata is the object connection just created, so the put lands inside this entry.
        if (process != null) item.getJSONObject("metadata").put("processPath", process);
        return item;
    }

    // ---- 2. connections card and connection inspector ----

    @Test
    public void connectionCardListsTheCoresConnectionsAndSaysWhenTheProxyStops() throws Exception {
        // The node is a socks link to the destination server, so proxied traffic ends at the
        // test's own server.
        addNode("A");
        MainActivity activity = launch();
        connect(activity);
        // The held socket keeps one live connection in the core's list for the card to show.
        Socket held = throughProxy();
        View card = card(openDashboard(activity), "连接详情");
        String target = "127.0.0.1:" + destination.getLocalPort();
        // The row shows the destination as ip:port, together with the rule and outbound label.
        TestSupport.waitTicking(() -> shows(card, target) && shows(card, "直连 · 默认路由"));
        assertTrue(shows(card, "全部 · 1 ▾"));

        // Each tap moves the filter to the next category, and the label carries that category's
        // count: one tap reaches 默认代理 with no match, two more reach 直连 with the one connection.
        TextView filter = text(card, "全部 · 1 ▾");
        filter.performClick();
        assertTrue(shows(card, "默认代理 · 0 ▾"));
        assertTrue(shows(card, "暂无匹配的当前连接"));
        filter.performClick();
        filter.performClick();
        assertTrue(shows(card, "直连 · 1 ▾"));
        // An unmatched search term replaces the list with a message quoting the term; searching
        // the loopback address brings the row back.
        EditText search = find(card, EditText.class);
        search.setText("no-such-host");
        assertTrue(shows(card, "没有匹配「no-such-host」的连接"));
        search.setText("127.0.0.1");
        TestSupport.waitTicking(() -> shows(card, target));

        // The connection is closed first; the home button then stops the proxy, and the test waits
        // until the button shows the connect label again.
        held.close();
        showRoot(activity, R.id.nav_home);
        TextView button = activity.findViewById(R.id.jj_connect_btn);
        button.performClick();
        TestSupport.waitTicking(() -> activity.getString(R.string.jj_home_connect).equals(button.getText().toString()));
        showRoot(activity, R.id.nav_traffic);
        // Back on the dashboard, the card reports that the proxy is not running.
        TestSupport.waitTicking(() -> shows(card, "代理未运行或正在重连"));
    }

    @Test
    public void connectionInspectorFromSettingsSearchesFiltersAndFollowsAConnection() throws Exception {
        addNode("A");
        MainActivity activity = launch();
        connect(activity);
        Socket held = throughProxy();
        String target = "127.0.0.1:" + destination.getLocalPort();

        // The drawer is opened at once: its slide runs in draw passes, which Robolectric does not make.
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // nav_glass_light sits somewhere inside the drawer, so the loop climbs its parents to the
        // drawer's direct child of the DrawerLayout, which openDrawer needs.
        View drawer = activity.findViewById(R.id.nav_glass_light);
        while (drawer.getParent() != layout) drawer = (View) drawer.getParent();
        layout.openDrawer(drawer, false);
        // The settings row shows the fragment tagged settings in place of the current page.
        activity.findViewById(R.id.nav_settings).performClick();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentByTag("settings");
        RecyclerView rows = settings.getListView();
        // The inspector entry sits near the bottom of the list; scrolling there makes the
        // RecyclerView bind it, since the text search only reaches bound rows.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        TestSupport.waitTicking(() -> shows(rows, "查看应用、目标、命中规则和实际出口"));
        View entry = text(rows, "查看应用、目标、命中规则和实际出口");
        while (entry.getParent() != rows) entry = (View) entry.getParent();
        // The click goes to the RecyclerView's direct child, the row itself, which is where the
        // preference takes its taps.
        entry.performClick();

        // The inspector opens as a dialog, and its decor view is the root searched from here on.
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Row lines: the app (未识别 when the core reports no process), the target, the rule and
        // outbound label, and the exit chain as JSON.
        String row = "未识别\n" + target + "\n直连 · 默认路由\n出口 [\"direct\"]";
        TestSupport.waitTicking(() -> shows(panel, row) && shows(panel, "当前连接 1 · 匹配 1\n每2秒刷新；短连接可能未被采样"));
        EditText search = find(panel, EditText.class);
        search.setText("zzz");
        assertTrue(shows(panel, "当前连接 1 · 匹配 0\n每2秒刷新；短连接可能未被采样"));
        // Searching by the destination port still matches, so the spinner alone decides the count
        // next: position 2 leaves out the connection and position 3 includes it.
        search.setText(String.valueOf(destination.getLocalPort()));
        Spinner filter = find(panel, Spinner.class);
        filter.setSelection(2);
        TestSupport.waitTicking(() -> shows(panel, "当前连接 1 · 匹配 0\n每2秒刷新；短连接可能未被采样"));
        filter.setSelection(3);
        TestSupport.waitTicking(() -> shows(panel, row));

        // Tapping the row opens a detail dialog, which becomes the latest dialog.
        text(panel, row).performClick();
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestSupport.waitTicking(() -> textStartingWith(detail, "应用：未识别\n域名：未获取到域名\n目标：" + target) != null
                && textStartingWith(detail, "应用：").getText().toString().contains("\n\n每 2 秒刷新 · "));
        // Once the peer socket closes, the detail keeps the last sample and ends with the note
        // that the connection has finished.
        held.close();
        TestSupport.waitTicking(() -> textStartingWith(detail, "应用：").getText().toString()
                .endsWith("\n\n连接已结束 · 以上为最后一次采样数据"));
    }

    // ---- 3. globe ----

    @Test
    public void globeCardBuildsItsPageAndLegendFromTheConnections() throws Exception {
        // This test plays the core's controller: two proxied connections to one address and a
        // direct one, with the locations the core's lookup reports for them.
        List<String> queries = Collections.synchronizedList(new ArrayList<>());
        JSONArray connections = new JSONArray()
                .put(connection("1", "203.0.113.10", "proxy"))
                .put(connection("2", "203.0.113.10", "proxy"))
                .put(connection("3", "198.51.100.7", "direct"));
        // The egress answer: the device's own location, the exit location per outbound tag and a
        // location per target IP.
        JSONObject egress = new JSONObject().put("api_version", 2)
                .put("self", located("192.0.2.1", "SG"))
                .put("exits", new JSONObject().put("proxy", located("192.0.2.50", "JP")))
                .put("targets", new JSONObject()
                        .put("203.0.113.10", located("203.0.113.10", "US"))
                        .put("198.51.100.7", located("198.51.100.7", "DE")));
        JSONObject snapshot = new JSONObject().put("connections", connections);
        // Port 0 on loopback; the real port goes into the runtime config published below.
        controller = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        controller.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // Only egress queries are recorded, so queries.get(0) is the first egress request the
            // card sends.
            if (path.startsWith("/globe-egress")) queries.add(path);
            // Every other path, such as the connection list, gets the snapshot.
            byte[] body = (path.startsWith("/globe-egress") ? egress : snapshot).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        controller.start();
        // Publishes a runtime config with a socks outbound tagged proxy and a direct one, naming
        // this server as the Clash API controller with secret s, so the card's requests reach it.
        ConnectionInspector.publishRuntime(new JSONObject()
                .put("outbounds", new JSONArray()
                        .put(new JSONObject().put("type", "socks").put("tag", "proxy"))
                        .put(new JSONObject().put("type", "direct").put("tag", "direct")))
                .put("experimental", new JSONObject().put("clash_api", new JSONObject()
                        .put("external_controller", "127.0.0.1:" + controller.getAddress().getPort())
                        .put("secret", "s")))
                .toString());

        MainActivity activity = launch();
        View card = card(openDashboard(activity), "全球连接");
        TestSupport.waitTicking(() -> shows(card, "United States") && find(card, WebView.class) != null);
        // The egress query names the proxy tag and each distinct target IP once, in the order the
        // connections first list them.
        assertTrue(queries.get(0).contains("&tag=proxy&ip=203.0.113.10&ip=198.51.100.7"));
        // The exit row comes first (Japan, two proxied connections), then countries by count:
        // United States 2, Germany 1; the direct connection counts toward its target's country but
        // not toward an exit.
        assertEquals(List.of("出口·Japan", "2", "United States", "2", "Germany", "1"), legend(card));

        WebView web = find(card, WebView.class);
        // The page is loaded as data with a base URL; the earth day map must be inlined as base64
        // and no @@EARTH_ placeholder may remain.
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        byte[] day = Files.readAllBytes(new File("src/main/assets/globe/earth-daymap.webp").toPath());
        assertTrue(page.contains("window.Globe = {"));
        assertTrue(page.contains("data:image/webp;base64," + Base64.encodeToString(day, Base64.NO_WRAP)));
        assertFalse(page.contains("@@EARTH_"));

        // Robolectric's WebView runs no page; this is the WebView telling the card the page loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://globe.app.example/");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        String prefix = "window.Globe&&Globe.setState(";
        assertTrue(script.startsWith(prefix));
        // The script is the prefix, the JSON state and a closing parenthesis, so cutting the
        // prefix and the last character leaves the state object.
        JSONObject state = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        assertEquals("US", state.getJSONArray("countries").getJSONObject(0).getString("code"));
        // Four nodes, as many as the self location, the one exit and the two target addresses
        // given above.
        assertEquals(4, state.getJSONArray("nodes").length());

        ((View) text(card, "United States").getParent()).performClick();
        // A country row focuses its country by code; an exit row focuses a node whose id starts
        // with exit:.
        assertEquals("window.Globe&&Globe.focusCountry(\"US\")", shadowOf(web).getLastEvaluatedJavascript());
        ((View) text(card, "出口·Japan").getParent()).performClick();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().startsWith("window.Globe&&Globe.focusNode(\"exit:"));
    }

    // ---- 4. AI and Telegram routing ----

    @Test
    public void routingCardsSaveTheirRuleAndTheBuiltConfigCarriesIt() throws Exception {
        // Two nodes, so the AI card can send traffic to one that is not the selected node: a is
        // selected and b becomes the AI outbound.
        ProxyEntity a = addNode("A");
        ProxyEntity b = addNode("B");
        DataStore.INSTANCE.setSelectedProxy(a.getId());
        MainActivity activity = launch();
        View page = openDashboard(activity);

        // The saved rule must be enabled with b's id as its outbound, and a toast says it takes
        // effect after reconnecting.
        pick(card(page, "AI 分流"), "B");
        TestSupport.waitTicking(() -> rule(AI_RULE) != null && rule(AI_RULE).getEnabled() && rule(AI_RULE).getOutbound() == b.getId());
        TestSupport.waitTicking(() -> "已保存，重新连接代理后生效".equals(ShadowToast.getTextOfLatestToast()));
        pick(card(page, "Telegram"), "A");
        TestSupport.waitTicking(() -> rule(TELEGRAM_RULE) != null && rule(TELEGRAM_RULE).getOutbound() == a.getId());

        // What the service starts the core with on the next connect.
        JSONArray rules = new JSONObject(ConfigBuilderKt.buildConfig(a)).getJSONObject("route").getJSONArray("rules");
        // Skips the leading sniff and hijack-dns action rules to find where the routing rules
        // begin.
        int lead = 0;
        while (List.of("sniff", "hijack-dns").contains(rules.getJSONObject(lead).optString("action"))) lead++;
        // Each rule is located by a domain it lists.
        int ai = indexOf(rules, "\"claude.ai\"");
        int telegram = indexOf(rules, "\"telegram.org\"");
        // A rule that names a particular node uses the tag proxy- plus its id, while the Telegram
        // rule, a logical rule, points at the selected node's plain proxy tag.
        assertEquals("proxy-" + b.getId(), rules.getJSONObject(ai).getString("outbound"));
        assertEquals("logical", rules.getJSONObject(telegram).getString("type"));
        assertEquals("proxy", rules.getJSONObject(telegram).getString("outbound"));
        assertEquals("AI rule right after sniff/hijack-dns", lead, ai);
        // Only AiRoutingPriority's own AI and X rules go ahead of the Telegram rule.
        assertEquals("Telegram rule after the AI and X rules", lead + 2, telegram);

        // Turning AI routing off keeps the rule but disabled with outbound 0, and a rebuilt config
        // then no longer contains the AI domains.
        pick(card(page, "AI 分流"), "关闭AI分流");
        TestSupport.waitTicking(() -> !rule(AI_RULE).getEnabled() && rule(AI_RULE).getOutbound() == 0L);
        assertFalse(ConfigBuilderKt.buildConfig(a).contains("\"claude.ai\""));
    }

    // ---- 5. speed test and IP quality ----

    @Test
    public void speedTestCardMeasuresLatencyThenReportsTheFailedDownload() throws Exception {
        // install returns the shared list, emptied, that records each request the scripted hosts
        // answer.
        List<String> asked = FixedHosts.install();
        // Each ping is answered after 60 ms.
        FixedHosts.ANSWERS.put("cp.cloudflare.com", url -> {
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return FixedHosts.answer(url, 204, new byte[0], 1);
        });
        // The download host answers 503, so the card reports a failed test and 0.0 Mbps.
        FixedHosts.ANSWERS.put("proof.ovh.net", url -> FixedHosts.answer(url, 503, new byte[0], 1));
        MainActivity activity = launch();
        card(openDashboard(activity), "节点测速").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, "等待确认"));
        text(dialog, "确认").performClick();
        // Without ticking, so that only the real clock moves while the pings are timed.
        TextView latency = (TextView) ((ViewGroup) text(dialog, "延迟").getParent()).getChildAt(1);
        // The latency value is the second child of the row whose first child reads 延迟, and it
        // starts with -- until measured.
        TestSupport.waitFor(() -> !latency.getText().toString().startsWith("--"));
        assertTrue(latency.getText().toString(), Integer.parseInt(latency.getText().toString().replace(" ms", "")) >= 60);
        TestSupport.waitTicking(() -> shows(dialog, "测速失败"));
        assertTrue(shows(dialog, "0.0 Mbps"));
        // Twenty pings, all sent without a proxy; Proxy.NO_PROXY prints as DIRECT.
        assertEquals(20, Collections.frequency(asked, "DIRECT http://cp.cloudflare.com/"));
        assertTrue(asked.contains("DIRECT https://proof.ovh.net/files/100Mb.dat"));
    }

    @Test
    public void ipQualityCardLooksUpTheExitIpThroughTheProxyAndShowsItsRisk() throws Exception {
        // The answers below come five bytes per read, splitting the multi-byte characters across
        // reads.
        List<String> asked = FixedHosts.install();
        // Both bodies arrive a few bytes per read, as from a network, so characters split.
        FixedHosts.ANSWERS.put("ip.net.coffee", url -> url.getPath().equals("/cdn-cgi/trace")
                ? FixedHosts.answer(url, 200, "fl=1\nip=203.0.113.9\nts=1\n".getBytes(StandardCharsets.UTF_8), 5)
                : FixedHosts.answer(url, 200, ("{\"ip\":\"203.0.113.9\",\"countryCode\":\"JP\",\"city\":\"東京都\","
                        + "\"asn\":64500,\"asOrganization\":\"例示ネット\",\"trust_score\":82,\"is_vpn\":true,"
                        + "\"company_type\":\"hosting\"}").getBytes(StandardCharsets.UTF_8), 5));
        MainActivity activity = launch();
        card(openDashboard(activity), "IP 质量").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(dialog, "查询").performClick();
        TestSupport.waitTicking(() -> shows(dialog, "查询完成 · 数据源 ip.net.coffee"));
        String proxy = "SOCKS @ /127.0.0.1:" + DataStore.INSTANCE.getMixedPort() + " ";
        // The ip= line of the trace answer supplies the address used in the risk lookup path.
        assertEquals(List.of(proxy + "https://ip.net.coffee/cdn-cgi/trace",
                proxy + "https://ip.net.coffee/api/iprisk/203.0.113.9"), asked);
        // A trust score of 82 is shown as 82 / 100 and rated 优质; is_vpn with company_type hosting
        // shows as VPN · 机房.
        for (String value : new String[]{"82 / 100", "优质", "203.0.113.9", "Japan · 東京都", "AS64500", "例示ネット", "VPN · 机房"}) {
            assertTrue(value, shows(dialog, value));
        }
    }

    @Test
    public void ipQualityCardShowsAFailedLookupAndRetries() throws Exception {
        FixedHosts.install();
        // Status 429 makes getInputStream throw, so the lookup fails.
        FixedHosts.ANSWERS.put("ip.net.coffee", url -> FixedHosts.answer(url, 429, new byte[0], 1));
        MainActivity activity = launch();
        card(openDashboard(activity), "IP 质量").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        text(dialog, "查询").performClick();
        TestSupport.waitTicking(() -> shows(dialog, "查询失败，请确认 VPN 已连接后重试"));
        assertTrue(shows(dialog, "查询失败"));

        // The retry gets fresh answers in 64-byte reads; a trust score of 30 is rated 较差.
        FixedHosts.ANSWERS.put("ip.net.coffee", url -> FixedHosts.answer(url, 200, (url.getPath().equals("/cdn-cgi/trace")
                ? "ip=203.0.113.9\n" : "{\"trust_score\":30}").getBytes(StandardCharsets.UTF_8), 64));
        text(dialog, "重试").performClick();
        TestSupport.waitTicking(() -> shows(dialog, "查询完成 · 数据源 ip.net.coffee"));
        assertTrue(shows(dialog, "30 / 100"));
        assertTrue(shows(dialog, "较差"));
    }

    // ---- helpers ----

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The drawer's 流量 row: the dashboard page. */
    private static View openDashboard(MainActivity activity) {
        showRoot(activity, R.id.nav_traffic);
        return activity.getSupportFragmentManager().findFragmentByTag("dashboard").requireView();
    }

    private static void showRoot(MainActivity activity, int row) {
        activity.findViewById(row).performClick();
        TestSupport.waitTicking(() -> true);
    }

    private void connect(MainActivity activity) {
        TextView button = activity.findViewById(R.id.jj_connect_btn);
        TestSupport.waitTicking(button::isEnabled);
        button.performClick();
        // Robolectric only records startService calls, so the service is built and started by hand
        // from the recorded intent and kept for tearDown.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        services.add(Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1));
        TestSupport.waitTicking(() -> activity.getString(R.string.jj_home_disconnect).equals(button.getText().toString()));
    }

    /** A connection through the proxy's mixed inbound to [destination], left open. */
    private Socket throughProxy() throws IOException {
        // A java.net SOCKS proxy on the mixed inbound, so the connect to the destination passes
        // through the core, with a 3 s timeout.
        Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS,
                new InetSocketAddress("127.0.0.1", DataStore.INSTANCE.getMixedPort())));
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), destination.getLocalPort()), 3000);
        sockets.add(socket);
        return socket;
    }

    private ProxyEntity addNode(String name) {
        List<ProxyGroup> groups = SagerDatabase.Companion.getGroupDao().allGroups();
        // Uses the first group, creating one when the database has none.
        ProxyGroup group = groups.isEmpty() ? GroupManager.INSTANCE.createGroup(new ProxyGroup()) : groups.get(0);
        // A socks share link to the destination server, named by the fragment after #.
        return ProfileManager.INSTANCE.createProfile(group.getId(),
                ShareLinks.INSTANCE.parse("socks://127.0.0.1:" + destination.getLocalPort() + "#" + name));
    }

    private static RuleEntity rule(String name) {
        for (RuleEntity rule : SagerDatabase.Companion.getRulesDao().allRules()) {
            if (name.equals(rule.getName())) return rule;
        }
        return null;
    }

    /** Taps a routing card and, in its node picker, the row labelled [label]. */
    private static void pick(View card, String label) {
        card.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        // Waits until the picker has more than one entry and at least two rows laid out, since
        // only laid-out children are searched below.
        TestSupport.waitTicking(() -> list.getAdapter().getCount() > 1 && list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are TextViews; a check mark prefix marks the current choice and is stripped
            // before comparing.
            if (((TextView) row).getText().toString().replace("✓ ", "").equals(label)) {
                // performItemClick runs the list's item click listener as a tap would.
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The first rule whose JSON holds [text], or -1. */
    private static int indexOf(JSONArray rules, String text) throws Exception {
        for (int i = 0; i < rules.length(); i++) if (rules.getJSONObject(i).toString().contains(text)) return i;
        return -1;
    }

    private static JSONObject app(String name, long upload, long download) throws Exception {
        return new JSONObject().put("package", name).put("upload", upload).put("download", download);
    }

    /**
     * Builds the content description a ranking row carries; formatShortFileSize renders the total
     * for the activity's locale.
     */
    private static String row(MainActivity activity, int rank, String label, long total) {
        return "第" + rank + "名，" + label + "，累计代理流量" + Formatter.formatShortFileSize(activity, total);
    }

    private static List<String> rankingRows(View card) {
        ArrayList<View> found = new ArrayList<>();
        // Ranking rows are found by content description containing 名，, and only shown ones are
        // kept.
        card.findViewsWithText(found, "名，", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        List<String> rows = new ArrayList<>();
        for (View view : found) if (view.isShown()) rows.add(view.getContentDescription().toString());
        return rows;
    }

    private static JSONObject connection(String id, String ip, String outbound) throws Exception {
        // A minimal /connections entry: id, rule final, a one-element chain naming the outbound,
        // and the destination IP with port 443.
        return new JSONObject().put("id", id).put("rule", "final").put("chains", new JSONArray().put(outbound))
                .put("metadata", new JSONObject().put("destinationIP", ip).put("destinationPort", "443"));
    }

    private static JSONObject located(String ip, String country) throws Exception {
        return new JSONObject().put("ip", ip).put("country_code", country).put("source", "ip.sb")
                .put("checked_at", 1_700_000_000_000L);
    }

    /** The legend's texts, exit rows first, as the card shows them. */
    private static List<String> legend(View card) {
        ScrollView scroll = find(card, ScrollView.class);
        List<String> texts = new ArrayList<>();
        collectTexts(scroll, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Depth-first with parents before children, so the texts come in layout order; hidden
        // views are skipped.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The dashboard card holding the text [title]. */
    private static View card(View page, String title) {
        // Climbs from the title until the grandparent is the page's ScrollView, so the card
        // returned is a direct child of the scroll's content.
        View view = text(page, title);
        while (!(view.getParent().getParent() instanceof ScrollView)) view = (View) view.getParent();
        return view;
    }

    private static boolean shows(View root, String text) {
        TextView view = textOrNull(root, text);
        // isShown needs the view and each ancestor to be visible and attached.
        return view != null && view.isShown();
    }

    private static TextView text(View root, String text) {
        TextView view = textOrNull(root, text);
        assertNotNull("no text " + text, view);
        return view;
    }

    private static TextView textOrNull(View root, String text) {
        // Exact whole-text match, depth-first, and the first hit wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textOrNull(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView textStartingWith(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textStartingWith(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // The first view of the type in depth-first order, the root included.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }



    /**
     * Answers the requests the cards send to their fixed internet hosts, at the URL layer, so no
     * test reaches them. Other hosts go to the JVM's own handlers. The factory stays for the JVM.
     */
    static final class FixedHosts {
        interface Answerer {
            HttpURLConnection open(URL url) throws IOException;
        }

        /**
         * Keyed by host; hosts missing from the map go through the JVM's own handlers.
         */
        static final Map<String, Answerer> ANSWERS = new ConcurrentHashMap<>();
        private static final List<String> ASKED = Collections.synchronizedList(new ArrayList<>());
        /**
         * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
         * second call, so this flag guards it.
         */
        private static boolean installed;

        /** Installs the factory once; returns the requests seen ("proxy url"), emptied. */
        static synchronized List<String> install() throws Exception {
            ASKED.clear();
            if (installed) return ASKED;
            // These two URLs are made before the factory is set, so they keep the JVM's default
            // handlers; URLs later built against them reuse those handlers.
            URL http = new URL("http://localhost/");
            URL https = new URL("https://localhost/");
            // Returning null for other protocols leaves them to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return openConnection(url, null);
                        }

                        @Override
                        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                            Answerer answer = ANSWERS.get(url.getHost());
                            if (answer != null) {
                                // Recorded as the proxy and the URL, with a null proxy printed as
                                // DIRECT.
                                ASKED.add((proxy == null ? Proxy.NO_PROXY : proxy) + " " + url);
                                return answer.open(url);
                            }
                            // A host with no answer is parsed again against the saved base URL, so
                            // the request goes through the default handler rather than this one.
                            URL real = new URL(protocol.equals("https") ? https : http, url.toExternalForm());
                            return proxy == null ? real.openConnection() : real.openConnection(proxy);
                        }
                    });
            installed = true;
            return ASKED;
        }

        /** A response with [body], handed out [chunk] bytes per read. */
        static HttpURLConnection answer(URL url, int code, byte[] body, int chunk) {
            return new HttpURLConnection(url) {
                @Override
                public void connect() {
                    // connected is HttpURLConnection's protected flag; nothing is actually opened.
                    connected = true;
                }

                @Override
                public int getResponseCode() {
                    return code;
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    // An error status makes getInputStream throw IOException, as the callers
                    // expect from a failed request.
                    if (code >= 400) throw new IOException("HTTP " + code);
                    return new InputStream() {
                        int next;

                        @Override
                        public int read() {
                            return next < body.length ? body[next++] & 0xff : -1;
                        }

                        @Override
                        public int read(byte[] buffer, int offset, int length) {
                            if (next >= body.length) return -1;
                            // At most chunk bytes per read: with chunk 5, a 20-byte body takes
                            // four reads.
                            int count = Math.min(Math.min(length, chunk), body.length - next);
                            System.arraycopy(body, next, buffer, offset, count);
                            next += count;
                            return count;
                        }
                    };
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        }
    }
}
