/*
 * Drives MainActivity and ProxyService end to end under Robolectric, against a loopback HTTP
 * server that stands in for the internet and counts every request that reaches it. Each test makes
 * nodes from share links in the first group. It presses the home capsule, toolbar or list rows. It
 * then waits, with the clock ticking, for labels, stored fields or files to change. Config tests
 * call the config builder directly and look for tags, rules and inbounds in the JSON. setUp resets
 * the static state that Robolectric carries across tests and points the mixed port and ping URL at
 * fresh local values. tearDown releases held requests, destroys the started services, waits for
 * the service to leave its stoppable states, and then stops the server.
 */
package io.nekohasekai.sagernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import io.nekohasekai.sagernet.bg.BaseService;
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
import io.nekohasekai.sagernet.ui.AiRoutingDomains;
import io.nekohasekai.sagernet.ui.LifetimeTraffic;
import io.nekohasekai.sagernet.ui.MainActivity;
import io.nekohasekai.sagernet.ui.SubscriptionDns;
import io.nekohasekai.sagernet.ui.TelegramRouting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import moe.landaro.nb4a.ui.RequestedUpdates;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 4: connecting and disconnecting from the home capsule, latency tests of a group, reloads
 * on another node, and the config the service starts the core with.
 */
// Real graphics: Robolectric then reports the windows as visible, as a device does, and the home
// header only refreshes while its window is visible.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {

    /** The internal rule names, as the routing cards write them. */
    private static final String AI_RULE = "\u6668\u661f \u00b7 \u4e3b\u6d41 AI \u805a\u5408\u5206\u6d41";
    private static final String TELEGRAM_RULE = "\u6668\u661f \u00b7 Telegram \u7edf\u4e00\u5206\u6d41";

    /**
     * Bound to loopback on an ephemeral port; proxied fetches and latency pings both end here, so
     * hits counts both.
     */
    private HttpServer server;
    /**
     * Counts every request the server takes, answered or dropped; tests compare exact totals, so
     * any extra request to this server changes them.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /** While set, requests wait for it, then fail (the connection is dropped without an answer). */
    private volatile CountDownLatch hold;
    /** Milliseconds each request waits before it is answered. */
    private volatile long delay;
    /**
     * Filled by grantVpnAndStartService, one controller per started service, so tearDown can
     * destroy each of them.
     */
    private final List<ServiceController<ProxyService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and serverPort reads it back; a backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the delay and the hold, so a request that is still held already shows
            // in hits; the cancel test relies on this when it waits for hits to reach 3.
            hits.incrementAndGet();
            try {
                // Read on every request, so a change to delay takes effect on the next ping; with
                // 300 each measured ping is at least 300 ms.
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
            // The volatile field is copied once, so the null check and the await use the same
            // latch even if a test swaps it meanwhile.
            CountDownLatch latch = hold;
            if (latch != null) {
                try {
                    // The wait is capped at 5 seconds, so a latch that is never counted down
                    // cannot block the server thread for good.
                    latch.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                // Closing without sending headers drops the connection, so the client sees a
                // failed request instead of a status code.
                exchange.close();
                return;
            }
            // The normal answer is the five bytes of "hello", sent with their exact length, which
            // the through-proxy assertions compare against.
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The service state lives in memory, and Robolectric keeps it from earlier test classes.
        DataStore.INSTANCE.setServiceState(BaseService.State.Idle);
        // So is the lifetime counter's state, while each test gets a new clock and data folder.
        for (String field : new String[]{"cachedTotal", "lastRead", "initialized"}) {
            // The fields are static, so reflection sets them with a null target; initialized gets
            // false and the two counters get 0L, each boxed to match its field's type.
            Field state = LifetimeTraffic.class.getDeclaredField(field);
            state.setAccessible(true);
            state.set(null, field.equals("initialized") ? (Object) false : (Object) 0L);
        }
        // A fresh free port for each test, so a service left by an earlier test cannot hold the
        // mixed inbound's port.
        DataStore.INSTANCE.setMixedPort(TestSupport.freePort());
        // Latency tests ping this local URL, so they pass through the server's counter, delay and
        // hold.
        DataStore.INSTANCE.getConfigurationStore().putString("connectionTestURL", url("/generate_204"));
    }

    @After
    public void tearDown() {
        CountDownLatch latch = hold;
        // Releasing a held request first lets its server thread finish, so server.stop below does
        // not wait on it.
        if (latch != null) latch.countDown();
        for (ServiceController<ProxyService> service : services) service.destroy();
        // The wait goes on until the state can no longer be stopped, so the next test starts with
        // a service that has wound down.
        TestSupport.waitTicking(() -> !DataStore.INSTANCE.getServiceState().getCanStop());
        server.stop(0);
    }

    // ---- the three jobs ----

    @Test
    public void connectButtonStartsTheCoreAndDisconnectStopsIt() throws Exception {
        // The node's address is the local server, so a latency test of this node also lands on the
        // counting server.
        node("socks://127.0.0.1:" + serverPort() + "#Node-A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.jj_connect_btn);
        // The connect button is clicked only once it is enabled; a click before then would not
        // start anything.
        TestSupport.waitTicking(button::isEnabled);
        assertEquals(activity.getString(R.string.jj_home_connect), button.getText().toString());

        button.performClick();
        // The click queues the VPN consent activity; granting it queues the service start, which
        // is run here by hand.
        grantVpnAndStartService(activity);
        waitForLabel(activity, R.string.jj_home_disconnect);
        assertEquals(BaseService.State.Connected, DataStore.INSTANCE.getServiceState());

        assertEquals("hello", getThroughProxy(url("/through")));
        // Exactly one hit shows that the fetch went through once and that nothing else reached the
        // server.
        assertEquals(1, hits.get());
        View home = activity.findViewById(R.id.fragment_holder);
        TextView session = headerValue(home, "本次代理");
        TextView lifetime = headerValue(home, "累计代理");
        // The session value leaves "0 B" once the running service has sampled the fetch's traffic.
        TestSupport.waitTicking(() -> !"0 B".equals(session.getText().toString()));
        File perApp = new File(activity.getNoBackupFilesDir(), "proxy-app-traffic.json");
        // The per-app traffic file appears in the no-backup folder after the first sample is
        // written.
        TestSupport.waitTicking(perApp::isFile);
        // The stand-in core names no app for its connections.
        JSONObject booked = new JSONArray(read(perApp)).getJSONObject(0);
        assertEquals("unknown", booked.getString("package"));
        assertTrue(booked.getLong("download") > 0);

        button.performClick();
        waitForLabel(activity, R.string.jj_home_connect);
        // The label already reads "connect" while stopping; the last traffic sample comes first.
        TestSupport.waitTicking(() -> DataStore.INSTANCE.getServiceState() == BaseService.State.Stopped);
        // The lifetime total is updated only once stopping has recorded the last sample, so it is
        // checked after the Stopped state.
        TestSupport.waitTicking(() -> !"0 B".equals(lifetime.getText().toString()));
        // Once the core has stopped, nothing listens on the mixed port, so the proxied fetch fails
        // with an IOException.
        assertThrows(IOException.class, () -> getThroughProxy(url("/after")));
    }

    @Test
    public void speedTestStoresAndShowsEachPingAndASecondPressCancels() throws Exception {
        // Both nodes go into the same first group, so one speed test press pings both of them.
        ProxyEntity a = node("socks://127.0.0.1:" + serverPort() + "#Node-A");
        ProxyEntity b = node("socks://127.0.0.1:" + serverPort() + "#Node-B");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.jj_connect_btn);
        TestSupport.waitTicking(button::isEnabled);

        // Each ping now takes at least 300 ms, so the stored pings can be checked for a lower
        // bound.
        delay = 300;
        pressSpeedTest(activity);
        View window = activity.getWindow().getDecorView();
        // Without ticking, so that only the real clock moves while the pings are timed.
        TestSupport.waitFor(() -> contains(window, activity.getString(R.string.jj_test_done)));
        // One ping request per node: 2 hits for the two nodes, and no connection took place.
        assertEquals(2, hits.get());
        for (ProxyEntity node : new ProxyEntity[]{a, b}) {
            // Status 1 is what a successful test stores; the row then shows the ping as, for
            // example, "312ms".
            assertEquals(1, stored(node).getStatus());
            int ping = stored(node).getPing();
            assertTrue("ping " + ping, ping >= 300);
            TestSupport.waitTicking(() -> (ping + "ms").equals(
                    ((TextView) row(activity, node.displayName()).findViewById(R.id.item_jj_ping)).getText().toString()));
        }

        delay = 0;
        // With the latch set, the next ping waits at the server until the latch is released, so
        // the test stays in flight.
        hold = new CountDownLatch(1);
        pressSpeedTest(activity);
        // A third hit means the first node's ping of the second run has reached the server; the
        // label shows the stop text only while the test runs.
        TestSupport.waitTicking(() -> hits.get() == 3 && "停止测速".equals(button.getText().toString()));
        // A second press while the test runs cancels it instead of starting a new one.
        pressSpeedTest(activity);
        waitForLabel(activity, R.string.jj_home_connect);
        assertFalse(DataStore.INSTANCE.getRunningTest());
        // Releasing the latch drops the held request, so the cancelled ping ends as a failure for
        // node A.
        hold.countDown();
        // The node in flight when the test was cancelled ends failed; the next one is not tried,
        // and no failure is reported.
        TestSupport.waitTicking(() -> stored(a).getStatus() == 3);
        // For 500 ms of real time, node B must keep its earlier status 1 and no failure text may
        // appear, showing that cancelling stopped the loop.
        long settled = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < settled) {
            TestSupport.waitTicking(() -> true);
            assertEquals(1, stored(b).getStatus());
            assertFalse(contains(window, activity.getString(R.string.jj_test_failed)));
        }
    }

    @Test
    public void selectingAnotherNodeWhileConnectedReloadsTheServiceOnIt() throws Exception {
        node("socks://127.0.0.1:" + serverPort() + "#Node-A");
        ProxyEntity b = node("trojan://secret@127.0.0.1:" + serverPort() + "?security=none#Node-B");
        MainActivity activity = connectedHome();
        assertEquals("socks", runtimeOutboundType(activity));
        // The core object is captured by identity, so the wait below can tell a reload from the
        // same running core.
        Object firstCore = ProxyService.Companion.getInstance().getBox();

        row(activity, "Node-B").performClick();
        // Both conditions are needed: the new core object and the Connected state, because the
        // state passes through other values during the reload.
        TestSupport.waitTicking(() -> ProxyService.Companion.getInstance().getBox() != firstCore
                && DataStore.INSTANCE.getServiceState() == BaseService.State.Connected);
        assertEquals(b.getId(), DataStore.INSTANCE.getSelectedProxy());
        // The inspector's runtime file now lists a trojan outbound, so the service rebuilt its
        // config from node B.
        assertEquals("trojan", runtimeOutboundType(activity));
        assertEquals("hello", getThroughProxy(url("/after-reload")));
        assertEquals(activity.getString(R.string.jj_home_disconnect),
                ((TextView) activity.findViewById(R.id.jj_connect_btn)).getText().toString());
    }

    // ---- faults on the paths the jobs rest on ----

    @Test
    public void aCoreThatCannotStartLeavesTheServiceStoppedAndAnotherPressConnects() throws Exception {
        node("socks://127.0.0.1:" + serverPort() + "#Node-A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.jj_connect_btn);
        TestSupport.waitTicking(button::isEnabled);
        // Holding the mixed port on loopback keeps the core from binding its inbound, so the start
        // fails and the state ends Stopped.
        try (ServerSocket taken = new ServerSocket(DataStore.INSTANCE.getMixedPort(), 1, InetAddress.getLoopbackAddress())) {
            button.performClick();
            grantVpnAndStartService(activity);
            TestSupport.waitTicking(() -> DataStore.INSTANCE.getServiceState() == BaseService.State.Stopped);
        }
        // The try block has released the port by now, so the second press below can bind it and
        // connect.
        waitForLabel(activity, R.string.jj_home_connect);

        button.performClick();
        grantVpnAndStartService(activity);
        waitForLabel(activity, R.string.jj_home_disconnect);
        assertEquals("hello", getThroughProxy(url("/retry")));
    }

    @Test
    public void builtConfigHasTheTagsRulesCustomConfigAndPerAppLists() throws Exception {
        ProxyEntity node = node("socks://127.0.0.1:" + serverPort() + "#Node-A");
        // Each line is one matcher: "domain:" becomes domain_suffix, "full:" becomes domain, and
        // "regexp:" becomes domain_regex; outbound 0 maps to the "proxy" tag, as asserted below.
        rule("split", "domain:example.org\nfull:www.example.net\nregexp:^ads\\.\nkeyword", 0L, true);
        // A disabled rule must leave no trace in the route rules.
        rule("off", "domain:disabled.example", 0L, false);
        // The global custom config is merged over the built config, which is why log.level reads
        // "debug".
        DataStore.INSTANCE.setGlobalCustomConfig("{\"log\":{\"level\":\"debug\"}}");
        DataStore.INSTANCE.setProxyApps(true);
        // With proxyApps on, the newline-separated packages become the tun inbound's
        // include_package list, in the same order.
        DataStore.INSTANCE.setIndividual("com.example.one\ncom.example.two");

        JSONObject config = new JSONObject(ConfigBuilderKt.buildConfig(node));
        assertTrue(tags(config.getJSONArray("outbounds")).containsAll(List.of("proxy", "direct", "bypass")));
        assertTrue(tags(config.getJSONObject("dns").getJSONArray("servers"))
                .containsAll(List.of("dns-remote", "dns-direct", "dns-fake")));
        assertEquals(DataStore.INSTANCE.getMixedPort(), inbound(config, "mixed").getInt("listen_port"));
        JSONObject split = null;
        JSONArray rules = config.getJSONObject("route").getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            // The last rule whose JSON mentions example.org is taken; the assertions below expect
            // all of its matchers in that single rule.
            if (rules.getJSONObject(i).toString().contains("example.org")) split = rules.getJSONObject(i);
        }
        assertNotNull(split);
        assertEquals("[\"example.org\"]", split.getJSONArray("domain_suffix").toString());
        assertEquals("[\"www.example.net\"]", split.getJSONArray("domain").toString());
        assertEquals("^ads\\.", split.getJSONArray("domain_regex").getString(0));
        assertEquals("proxy", split.getString("outbound"));
        assertFalse(rules.toString().contains("disabled.example"));
        assertEquals("debug", config.getJSONObject("log").getString("level"));
        assertEquals("[\"com.example.one\",\"com.example.two\"]",
                inbound(config, "tun").getJSONArray("include_package").toString());

        // Bypass mode turns the same two packages into exclude_package and removes
        // include_package.
        DataStore.INSTANCE.setBypass(true);
        config = new JSONObject(ConfigBuilderKt.buildConfig(node));
        assertFalse(inbound(config, "tun").has("include_package"));
        assertEquals(2, inbound(config, "tun").getJSONArray("exclude_package").length());
        // A custom config that is not valid JSON makes buildConfig throw IllegalStateException
        // instead of building without it.
        DataStore.INSTANCE.setGlobalCustomConfig("{\"log\":");
        assertThrows(IllegalStateException.class, () -> ConfigBuilderKt.buildConfig(node));
    }

    @Test
    public void internalAiAndTelegramRulesAreFoundByTheNameTheCardsWrite() throws Exception {
        ProxyEntity node = node("socks://127.0.0.1:" + serverPort() + "#Node-A");
        // Both rules point at the node's id, so building for this node keeps them enabled.
        rule(AI_RULE, AiRoutingDomains.rules(), node.getId(), true);
        rule(TELEGRAM_RULE, TelegramRouting.domains(), node.getId(), true);

        JSONArray rules = new JSONObject(ConfigBuilderKt.buildConfig(node)).getJSONObject("route").getJSONArray("rules");
        int ai = -1;
        int telegram = -1;
        int privateIps = -1;
        for (int i = 0; i < rules.length(); i++) {
            String text = rules.getJSONObject(i).toString();
            // Each rule is found by a marker it must contain; the private-IP rule serves as the
            // place where the ordinary rules begin.
            if (text.contains("claude.ai")) ai = i;
            if (text.contains("91.108.4.0")) telegram = i;
            if (rules.getJSONObject(i).has("ip_is_private")) privateIps = i;
        }
        // Both were moved ahead of the ordinary rules; Telegram became its domain and IP rule.
        assertTrue(ai >= 0 && ai < privateIps);
        assertTrue(telegram >= 0 && telegram < privateIps);

        // An internal rule whose node is gone is switched off before the config is built.
        ProfileManager.INSTANCE.deleteProfile(node.getGroupId(), node.getId());
        ProxyEntity other = node("socks://127.0.0.1:" + serverPort() + "#Node-B");
        // Building for a different node is what triggers the check; the result is not needed, only
        // the stored rules.
        ConfigBuilderKt.buildConfig(other);
        for (RuleEntity stored : SagerDatabase.Companion.getRulesDao().allRules()) assertFalse(stored.getEnabled());
    }

    @Test
    public void subscriptionDnsPinsTheNodeOverPlainHttpDohAndLogsOnlyWhileRecording() throws Exception {
        // Counts the DoH lookups, so the test can show that building the config resolved the
        // node's host once.
        AtomicInteger queries = new AtomicInteger();
        HttpServer doh = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        doh.createContext("/dns-query", exchange -> {
            queries.incrementAndGet();
            // Every query gets the same single A record, so whatever host is asked for resolves to
            // that address.
            byte[] answer = answerA(exchange.getRequestBody().readAllBytes(), new byte[]{127, 0, 0, 9});
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        doh.start();
        try {
            // nanoTime makes the host unique on each run, so no earlier answer for this name can
            // be in play.
            String host = "node" + System.nanoTime() + ".test";
            ProxyGroup group = GroupManager.INSTANCE.createGroup(new ProxyGroup());
            ProxyEntity node = ProfileManager.INSTANCE.createProfile(group.getId(),
                    ShareLinks.INSTANCE.parse("socks://" + host + ":1080#A"));
            String dohUrl = "http://127.0.0.1:" + doh.getAddress().getPort() + "/dns-query";
            // The subscription DNS is staged and then committed for the group; the builder uses it
            // only after commit.
            SubscriptionDns.stage(group, new JSONObject()
                    .put("outbounds", new JSONArray())
                    .put("dns", new JSONObject()
                            .put("servers", new JSONArray().put(new JSONObject().put("tag", "doh").put("address", dohUrl)))
                            .put("rules", new JSONArray().put(new JSONObject()
                                    .put("domain", new JSONArray().put(host)).put("server", "doh")))
                            .put("final", "doh"))
                    .toString());
            SubscriptionDns.commit(group);
            File cache = RuntimeEnvironment.getApplication().getCacheDir();
            File log = new File(cache, "diagnostic.log");

            JSONObject config = new JSONObject(ConfigBuilderKt.buildConfig(node));
            // One query means the builder resolved the node's host through the group's DoH server
            // while building.
            assertEquals(1, queries.get());
            JSONObject hosts = null;
            JSONArray servers = config.getJSONObject("dns").getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                // The pinned address sits in a DNS server of type "hosts", under the host name in
                // its predefined map.
                if ("hosts".equals(servers.getJSONObject(i).optString("type"))) hosts = servers.getJSONObject(i);
            }
            assertNotNull(hosts);
            assertEquals("[\"127.0.0.9\"]", hosts.getJSONObject("predefined").getJSONArray(host).toString());
            // Without the recording marker, building writes no diagnostic log.
            assertFalse(log.exists());

            // Creating this marker file in the cache folder turns recording on for the next build.
            assertTrue(new File(cache, "diagnostic-recording").createNewFile());
            ConfigBuilderKt.buildConfig(node);
            // With recording on, the build logs a read of the committed file for this group's id.
            assertTrue(read(log).contains("[SubDnsFile] v495 read id=" + group.getId() + " src=1"));
        } finally {
            doh.stop(0);
        }
    }

    @Test
    public void groupDnsKeepsItsStrategyStagedServersAreConvertedAndResolveRulesKeepTheirConditions()
            throws Exception {
        // A group DNS with rules but no final still brings its strategy.
        ProxyGroup group = GroupManager.INSTANCE.createGroup(new ProxyGroup());
        ProxyEntity node = ProfileManager.INSTANCE.createProfile(group.getId(),
                ShareLinks.INSTANCE.parse("socks://nodea.test:1080#A"));
        // The staged DNS has rules and a strategy but no "final"; the strategy must still reach
        // the built config.
        SubscriptionDns.stage(group, new JSONObject().put("outbounds", new JSONArray()).put("dns", new JSONObject()
                .put("servers", new JSONArray().put(new JSONObject().put("tag", "a").put("address", "1.1.1.1")))
                .put("rules", new JSONArray().put(new JSONObject()
                        .put("domain_suffix", new JSONArray().put(".test")).put("server", "a")))
                .put("strategy", "ipv6_only")).toString());
        SubscriptionDns.commit(group);
        assertEquals("ipv6_only", new JSONObject(ConfigBuilderKt.buildConfig(node)).getJSONObject("dns")
                .getString("strategy"));

        // A node of another group gets that staged DNS merged in the current schema.
        ProxyGroup other = GroupManager.INSTANCE.createGroup(new ProxyGroup());
        ProxyEntity nodeB = ProfileManager.INSTANCE.createProfile(other.getId(),
                ShareLinks.INSTANCE.parse("socks://nodeb.test:1080#B"));
        // A node of another group still gets the staged server, merged under the tag
        // "subscription-dns-" plus its own tag.
        JSONArray servers = new JSONObject(ConfigBuilderKt.buildConfig(nodeB)).getJSONObject("dns").getJSONArray("servers");
        JSONObject merged = null;
        for (int i = 0; i < servers.length(); i++) {
            if ("subscription-dns-a".equals(servers.getJSONObject(i).optString("tag"))) merged = servers.getJSONObject(i);
        }
        // The merged server uses the current fields: a type and a server, and no address.
        assertEquals("udp 1.1.1.1 false", merged.optString("type") + " " + merged.optString("server") + " "
                + merged.has("address"));

        // A resolve rule for dns-direct is pointed at the China server and keeps its conditions.
        JSONObject config = new JSONObject()
                .put("outbounds", new JSONArray().put(new JSONObject().put("type", "direct").put("tag", "proxy")))
                .put("dns", new JSONObject().put("servers", new JSONArray()
                        .put(new JSONObject().put("tag", "dns-remote").put("strategy", "ipv4_only"))))
                .put("route", new JSONObject().put("rules", new JSONArray().put(new JSONObject()
                        .put("inbound", "tun-in").put("action", "resolve").put("server", "dns-direct"))));
        // The resolve rule routed to dns-direct must come back pointed at dns-remote and carry the
        // strategy ipv4_only from that server, keeping inbound "tun-in".
        JSONArray rules = new JSONObject(RequestedUpdates.routeDomain(config.toString(), false, false))
                .getJSONObject("route").getJSONArray("rules");
        JSONObject resolve = null;
        for (int i = 0; i < rules.length(); i++) {
            if ("tun-in".equals(rules.getJSONObject(i).optString("inbound"))) resolve = rules.getJSONObject(i);
        }
        assertEquals("resolve dns-remote ipv4_only", resolve.getString("action") + " " + resolve.getString("server")
                + " " + resolve.getString("strategy"));
    }

    @Test
    public void connectionDetailsListTheLiveConnectionsOfTheRunningCore() throws Exception {
        node("socks://127.0.0.1:" + serverPort() + "#Node-A");
        MainActivity activity = connectedHome();

        // A raw HTTP CONNECT to the mixed port opens one tunnel that stays open for the inspector
        // to see.
        try (Socket tunnel = new Socket("127.0.0.1", DataStore.INSTANCE.getMixedPort())) {
            // The 3 second read timeout keeps a missing reply from hanging the test.
            tunnel.setSoTimeout(3000);
            tunnel.getOutputStream().write(("CONNECT 127.0.0.1:" + serverPort() + " HTTP/1.1\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            // Only the status line is read, and it must carry 200 before the tunnel counts as
            // open.
            assertTrue(readLine(tunnel.getInputStream()).contains(" 200 "));

            activity.findViewById(R.id.nav_settings).performClick();
            PreferenceFragmentCompat settings =
                    (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("settings");
            // The inspector preference opens a dialog; the newest dialog is the panel to read.
            settings.findPreference("connectionInspector").performClick();
            Dialog panel = ShadowDialog.getLatestDialog();
            View content = panel.getWindow().getDecorView();
            // The counts line must show one live connection and one match, the tunnel opened
            // above.
            TestSupport.waitTicking(() -> contains(content, "当前连接 1 · 匹配 1"));
            assertTrue(contains(content, "127.0.0.1:" + serverPort()));
        }
    }

    // ---- helpers ----

    private ProxyEntity node(String link) {
        // Uses the first group if one exists and creates one otherwise, so every node a test makes
        // lands in the same group.
        List<ProxyGroup> groups = SagerDatabase.Companion.getGroupDao().allGroups();
        ProxyGroup group = groups.isEmpty() ? GroupManager.INSTANCE.createGroup(new ProxyGroup()) : groups.get(0);
        return ProfileManager.INSTANCE.createProfile(group.getId(), ShareLinks.INSTANCE.parse(link));
    }

    /**
     * Stores a rule directly in the database; outbound is a node id, and 0 is routed to "proxy",
     * as the config test shows.
     */
    private static void rule(String name, String domains, long outbound, boolean enabled) {
        RuleEntity rule = new RuleEntity();
        rule.setName(name);
        rule.setDomains(domains);
        rule.setOutbound(outbound);
        rule.setEnabled(enabled);
        SagerDatabase.Companion.getRulesDao().createRule(rule);
    }

    private static ProxyEntity stored(ProxyEntity node) {
        // Reads the row back from the database, because the entity passed in keeps the values it
        // had when it was created.
        return SagerDatabase.Companion.getProxyDao().getById(node.getId());
    }

    /** Starts MainActivity and connects from the home capsule button. */
    private MainActivity connectedHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.jj_connect_btn);
        TestSupport.waitTicking(button::isEnabled);
        button.performClick();
        grantVpnAndStartService(activity);
        waitForLabel(activity, R.string.jj_home_disconnect);
        return activity;
    }

    /** Answers the system's VPN consent screen with OK, then runs the service start it queued. */
    private void grantVpnAndStartService(MainActivity activity) {
        // The consent activity must have been started for a result; answering it with RESULT_OK
        // makes the activity start the service.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The next started service must be ProxyService; startCommand passes 0 flags and start id
        // 1.
        assertEquals(ProxyService.class.getName(), intent.getComponent().getClassName());
        services.add(Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1));
    }

    private static void pressSpeedTest(MainActivity activity) {
        // The toolbar is looked up inside the fragment holder, because the home fragment owns it.
        Toolbar toolbar = activity.findViewById(R.id.fragment_holder).findViewById(R.id.toolbar);
        // The menu action has to be handled; false would mean the speed test item was missing or
        // disabled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.jj_action_speedtest, 0));
    }

    /** The row of the home node list whose name shows name. */
    private static View row(MainActivity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.jj_node_list);
        // A one-element array lets the lambda record the row; the last matching row wins, and
        // matching is by contains, so decorated names still match.
        View[] found = new View[1];
        TestSupport.waitTicking(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = list.getChildAt(i).findViewById(R.id.item_jj_name);
                if (label != null && label.getText().toString().contains(name)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean contains(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole tree under root for any view whose text matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    private static void waitForLabel(MainActivity activity, int label) {
        TextView button = activity.findViewById(R.id.jj_connect_btn);
        TestSupport.waitTicking(() -> activity.getString(label).equals(button.getText().toString()));
    }

    /** The value under a label of the home traffic header. */
    private static TextView headerValue(View root, String label) {
        ArrayList<View> labels = new ArrayList<>();
        root.findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
        // If the label is missing, the test fails here instead of with a cast or index error
        // below.
        assertNotEquals(0, labels.size());
        // The value is taken as the second child of the label's parent.
        return (TextView) ((ViewGroup) labels.get(0).getParent()).getChildAt(1);
    }

    /** The type of the "proxy" outbound the running core was started with, as the inspector has it. */
    private static String runtimeOutboundType(MainActivity activity) throws Exception {
        // The running service writes this file; its "types" object maps outbound tags to their
        // types.
        File endpoint = new File(activity.getFilesDir(), "connection-inspector-runtime.json");
        return new JSONObject(read(endpoint)).getJSONObject("types").getString("proxy");
    }

    private static List<String> tags(JSONArray items) throws Exception {
        List<String> tags = new ArrayList<>();
        // optString returns "" for an item without a tag, so such items stay in the list but match
        // no expected tag.
        for (int i = 0; i < items.length(); i++) tags.add(items.getJSONObject(i).optString("tag"));
        return tags;
    }

    private static JSONObject inbound(JSONObject config, String type) throws Exception {
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            if (type.equals(inbounds.getJSONObject(i).optString("type"))) return inbounds.getJSONObject(i);
        }
        // Failing with an AssertionError names the missing inbound type instead of returning null.
        throw new AssertionError("no " + type + " inbound");
    }

    /** A DNS answer to query with one A record. */
    private static byte[] answerA(byte[] query, byte[] address) {
        // Wire format: the 12-byte header comes first, then labels of one length byte each, up to
        // a zero byte; for "a.test", end moves 12, 14, 19, and the 5 added bytes cover the zero
        // plus type and class, giving 24.
        int end = 12;
        while (query[end] != 0) end += 1 + (query[end] & 0xff);
        end += 5;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reply reuses the query's id, then its own flags and counts: one question and one
        // answer.
        out.write(query, 0, 2);
        out.writeBytes(new byte[]{(byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0});
        out.write(query, 12, end - 12);
        // The answer points back to the name at offset 12, with type A, class IN, a 60 second TTL
        // and a 4-byte address.
        out.writeBytes(new byte[]{(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
        out.writeBytes(address);
        return out.toByteArray();
    }

    private int serverPort() {
        return server.getAddress().getPort();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + serverPort() + path;
    }

    private static String getThroughProxy(String url) throws Exception {
        // The mixed inbound accepts plain HTTP proxying, so an HTTP proxy object aimed at the
        // mixed port is enough.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", DataStore.INSTANCE.getMixedPort()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        // The 3 second timeouts make a dead proxy fail the call instead of hanging the test.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static String readLine(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to the newline or the end of the stream; a trailing carriage
        // return stays in the line.
        for (int c; (c = input.read()) != -1 && c != '\n'; ) line.append((char) c);
        return line.toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
