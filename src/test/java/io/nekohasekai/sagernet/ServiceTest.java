package io.nekohasekai.sagernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.nekohasekai.sagernet.bg.BaseService;
import io.nekohasekai.sagernet.bg.ProxyService;
import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.GroupManager;
import io.nekohasekai.sagernet.database.ProfileManager;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.database.ProxyGroup;
import io.nekohasekai.sagernet.fmt.ShareLinks;
import io.nekohasekai.sagernet.ui.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Issue 4: connecting and disconnecting through the home capsule, latency tests, reloads. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private final List<ServiceController<ProxyService>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        DataStore.INSTANCE.setMixedPort(freePort());
    }

    @After
    public void tearDown() {
        for (ServiceController<ProxyService> service : services) service.destroy();
        waitFor(() -> !DataStore.INSTANCE.getServiceState().getCanStop());
        server.stop(0);
    }

    @Test
    public void connectButtonStartsTheCoreAndDisconnectStopsIt() throws Exception {
        addNode("A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView button = activity.findViewById(R.id.jj_connect_btn);
        waitFor(button::isEnabled);
        assertEquals(activity.getString(R.string.jj_home_connect), button.getText().toString());

        button.performClick();
        startQueuedService();
        waitFor(() -> activity.getString(R.string.jj_home_disconnect).equals(button.getText().toString()));
        assertEquals(BaseService.State.Connected, DataStore.INSTANCE.getServiceState());

        assertEquals("hello", getThroughProxy(url("/through")));
        assertEquals(1, hits.get());
        View root = activity.findViewById(R.id.fragment_holder);
        TextView session = headerValue(root, "本次代理");
        TextView lifetime = headerValue(root, "累计代理");
        waitFor(() -> !"0 B".equals(session.getText().toString()));

        button.performClick();
        waitFor(() -> activity.getString(R.string.jj_home_connect).equals(button.getText().toString()));
        assertEquals(BaseService.State.Stopped, DataStore.INSTANCE.getServiceState());
        waitFor(() -> !"0 B".equals(lifetime.getText().toString()));
        try {
            getThroughProxy(url("/after"));
            throw new AssertionError("the mixed inbound still answers");
        } catch (java.io.IOException expected) {
        }
    }

    // ---- helpers ----

    private ProxyEntity addNode(String name) {
        return ProfileManager.INSTANCE.createProfile(firstGroup().getId(),
                ShareLinks.INSTANCE.parse("socks://127.0.0.1:" + server.getAddress().getPort() + "#" + name));
    }

    private ProxyGroup firstGroup() {
        List<ProxyGroup> groups = io.nekohasekai.sagernet.database.SagerDatabase.Companion.getGroupDao().allGroups();
        if (!groups.isEmpty()) return groups.get(0);
        return GroupManager.INSTANCE.createGroup(new ProxyGroup());
    }

    private void startQueuedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProxyService.class.getName(), intent.getComponent().getClassName());
        services.add(Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String getThroughProxy(String url) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", DataStore.INSTANCE.getMixedPort()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The value under a label of the home traffic header. */
    private static TextView headerValue(View root, String label) {
        ArrayList<View> labels = new ArrayList<>();
        root.findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
        assertNotEquals(0, labels.size());
        return (TextView) ((ViewGroup) labels.get(0).getParent()).getChildAt(1);
    }

    /** Waits while the main looper's clock moves on, so animations and delayed refreshes run. */
    private static void waitFor(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
