package io.nekohasekai.sagernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.GroupManager;
import io.nekohasekai.sagernet.database.ProfileManager;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.database.ProxyGroup;
import io.nekohasekai.sagernet.database.SagerDatabase;
import io.nekohasekai.sagernet.database.SubscriptionBean;
import io.nekohasekai.sagernet.fmt.AbstractBean;
import io.nekohasekai.sagernet.group.GroupUpdater;
import io.nekohasekai.sagernet.ktx.FormatsKt;
import io.nekohasekai.sagernet.ui.JJHomeFragment;
import io.nekohasekai.sagernet.ui.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen (node list, groups, subscriptions, imports) on the real Room database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeScreenTest {
    private static final String PINNED = "已置顶 · ";

    private MainActivity activity;
    private JJHomeFragment home;
    private HttpServer server;
    /** Path to {body, subscription-userinfo header}; a missing path answers 404. */
    private final Map<String, String[]> served = new ConcurrentHashMap<>();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    private final List<String> userAgents = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Job 1: the current group's nodes, pinned first, with the selected mark; the empty state. */
    @Test
    public void nodeListShowsCurrentGroupPinnedFirstWithSelectionAndEmptyState() {
        start();
        assertEquals(View.VISIBLE, view(R.id.jj_state_view).getVisibility());
        assertEquals("暂无节点", text(R.id.jj_state_title));
        assertEquals("请先点按右上角的添加按钮添加订阅", text(R.id.jj_state_hint));

        long group = group("Local", null);
        node(group, "socks://127.0.0.1:1081#Alpha");
        long bravo = node(group, "socks://127.0.0.1:1082#Bravo");
        long charlie = node(group, "socks://127.0.0.1:1083#Charlie");
        node(group("Other", null), "socks://127.0.0.1:1084#Elsewhere");
        DataStore.INSTANCE.setSelectedGroup(group);
        DataStore.INSTANCE.setSelectedProxy(bravo);
        pin(charlie);
        home.refreshList();

        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Charlie", "Alpha", "Bravo")));
        assertEquals(View.GONE, view(R.id.jj_state_view).getVisibility());
        assertEquals(PINNED + "SOCKS5", subtitle(row("Charlie")));
        assertEquals("SOCKS5", subtitle(row("Alpha")));
        assertEquals(Arrays.asList("Bravo"), checkedRows());
    }

    /** Job 2: the add dialog downloads a subscription into a new current group; bad input and failures. */
    @Test
    public void addSubscriptionDownloadsNodesIntoANewCurrentGroup() throws Exception {
        String link = serve("/sub", base64("socks://127.0.0.1:1081#Alpha\ntrojan://pw@127.0.0.1:443#Bravo\n"), null);
        start();
        menu(R.id.jj_action_add_sub);
        click("确定");
        assertEquals("请输入订阅链接", String.valueOf(field(R.id.jj_sub_link).getError()));

        field(R.id.jj_sub_name).setText("My Sub");
        field(R.id.jj_sub_link).setText(link);
        click("确定");
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha", "Bravo")));
        waitShown("订阅已更新");
        ProxyGroup group = SagerDatabase.Companion.getGroupDao().allGroups().get(0);
        assertEquals("My Sub", group.getName());
        assertEquals(link, group.getSubscription().link);
        assertEquals(group.getId(), DataStore.INSTANCE.getSelectedGroup());

        // A link the server does not know fails, and the group made for it is removed again.
        menu(R.id.jj_action_add_sub);
        field(R.id.jj_sub_link).setText(link.replace("/sub", "/gone"));
        click("确定");
        waitShown("订阅更新失败");
        assertEquals(Arrays.asList("My Sub"), groupNames());
        assertEquals(group.getId(), DataStore.INSTANCE.getSelectedGroup());
        assertEquals(Arrays.asList("Alpha", "Bravo"), rows());
    }

    /** Job 3: pasted share links, base64 of links and Clash YAML all become nodes. */
    @Test
    public void importPastedLinksBase64AndClashYaml() throws Exception {
        start();
        paste("socks://127.0.0.1:1081#Alpha\ntrojan://pw@127.0.0.1:443#Bravo");
        waitShown("已导入 2 个节点");
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha", "Bravo")));

        paste(base64("socks://127.0.0.1:1083#Charlie"));
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha", "Bravo", "Charlie")));

        paste("proxies:\n"
                + "  - {name: Delta, type: ss, server: 127.0.0.1, port: 8388, cipher: aes-128-gcm, password: pw}\n"
                + "  - {name: Echo, type: vmess, server: 127.0.0.1, port: 8443, alterId: 0, cipher: auto,"
                + " uuid: 0b1e3e4a-0d0b-4b8c-9a61-6f3c1c2d4e5f}\n");
        TestSupport.waitFor(() -> SagerDatabase.Companion.getProxyDao().getAll().size() == 5);
        List<String> types = new ArrayList<>();
        for (ProxyEntity node : SagerDatabase.Companion.getProxyDao().getAll()) {
            types.add(node.displayName() + " " + node.displayType());
        }
        assertEquals(Arrays.asList("Alpha SOCKS5", "Bravo Trojan", "Charlie SOCKS5", "Delta Shadowsocks",
                "Echo VMess"), types);
        assertEquals(Arrays.asList("未分组"), groupNames());

        // A literal '+' in a link's user info is part of the credentials, not a space.
        JSONObject mieru = FormatsKt.parseProxies("mieru://us+er:p+w@127.0.0.1:2999#M").get(0).toOutbound();
        assertEquals("us+er p+w", mieru.getString("username") + " " + mieru.getString("password"));
        assertEquals("p+w", FormatsKt.parseProxies("trojan-go://p+w@127.0.0.1:4443#T").get(0).toOutbound()
                .getString("password"));
    }

    /** Job 4: a file from the picker becomes a new group named after the file. */
    @Test
    public void importFileMakesAGroupNamedAfterTheFile() {
        long local = group("Local", null);
        node(local, "socks://127.0.0.1:1081#Alpha");
        start();
        menu(R.id.jj_action_add_sub);
        click("导入文件");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        Uri file = Uri.parse("content://com.example.files/document/Tokyo%20Nodes.yaml");
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream((
                "proxies:\n  - {name: Tokyo 1, type: socks5, server: 127.0.0.1, port: 1090}\n"
                        + "  - {name: Tokyo 2, type: trojan, server: 127.0.0.1, port: 1443, password: pw}\n")
                .getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));

        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Tokyo 1", "Tokyo 2")));
        assertEquals(Arrays.asList("Local", "Tokyo Nodes"), groupNames());
        assertEquals("Tokyo Nodes", SagerDatabase.Companion.getGroupDao()
                .getById(DataStore.INSTANCE.getSelectedGroup()).getName());
        assertEquals(1, SagerDatabase.Companion.getProxyDao().getByGroup(local).size());
    }

    /** Job 5: the group switcher shows quota, expiry and the last update, and switches on a tap. */
    @Test
    public void switchGroupFromTheCards() {
        long local = group("Home", null);
        node(local, "socks://127.0.0.1:1081#Alpha");
        long cloud = group("Cloud", "https://sub.example.invalid/s");
        node(cloud, "socks://127.0.0.1:1082#Bravo");
        long expire = System.currentTimeMillis() / 1000 + 10 * 86400 - 60;
        ProxyGroup group = SagerDatabase.Companion.getGroupDao().getById(cloud);
        group.getSubscription().subscriptionUserinfo =
                "upload=1073741824; download=1073741824; total=10737418240; expire=" + expire;
        SagerDatabase.Companion.getGroupDao().updateGroup(group);
        RuntimeEnvironment.getApplication().getSharedPreferences("subscription-summary", Context.MODE_PRIVATE)
                .edit().putString("group-" + cloud, "新增 1 · 修改 0 · 删除 0").commit();
        DataStore.INSTANCE.setSelectedGroup(cloud);
        start();
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Bravo")));

        menu(R.id.jj_action_switch_group);
        waitShown("✓ Cloud");
        assertNotNull(shown("剩余流量 8 GiB / 10 GiB"));
        assertNotNull(shown("到期 " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(new Date(expire * 1000)) + " · 余 10 天"));
        assertNotNull(shown("更新：新增 1 · 修改 0 · 删除 0"));
        assertNotNull(shown("本地分组"));
        click("Home");
        assertNull(shown("✓ Cloud"));
        assertEquals(local, DataStore.INSTANCE.getSelectedGroup());
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha")));
    }

    /** Job 6: an update reports added, changed and removed nodes, and a pin follows its node. */
    @Test
    public void updateSubscriptionReportsChangesAndKeepsPins() throws Exception {
        String link = serve("/sub", "socks://127.0.0.1:1081#Xray\nsocks://127.0.0.1:1082#Yankee%202\n"
                + "socks://127.0.0.1:2083#Zulu\nsocks://127.0.0.1:1084#November\n", "upload=1; download=2; total=10");
        long cloud = group("Cloud", link);
        ProxyGroup group = SagerDatabase.Companion.getGroupDao().getById(cloud);
        group.getSubscription().customUserAgent = "ClashMeta/1.18";
        SagerDatabase.Companion.getGroupDao().updateGroup(group);
        node(cloud, "socks://127.0.0.1:1081#Xray");
        pin(node(cloud, "socks://127.0.0.1:1082#Yankee"));
        long zulu = node(cloud, "socks://127.0.0.1:1083#Zulu");
        start();
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Yankee", "Xray", "Zulu")));

        menu(R.id.jj_action_update);
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Yankee 2", "Xray", "Zulu", "November")));
        waitShown("订阅已更新");
        waitToast("订阅更新完成：新增 2 · 修改 1 · 删除 1");
        assertEquals(PINNED + "SOCKS5", subtitle(row("Yankee 2")));
        assertEquals(2083, SagerDatabase.Companion.getProxyDao().getById(zulu).requireBean().serverPort);
        assertEquals(Arrays.asList("ClashMeta/1.18"), userAgents);
        assertEquals(7, SagerDatabase.Companion.getGroupDao().getById(cloud).getSubscription().bytesRemaining);
    }

    /** Job 7: the group menu renames, copies the subscription link and deletes a group. */
    @Test
    public void groupMenuRenamesCopiesAndDeletes() {
        String link = "https://sub.example.invalid/work";
        long work = group("Work", link);
        node(work, "socks://127.0.0.1:1081#Alpha");
        node(group("Home", null), "socks://127.0.0.1:1082#Bravo");
        DataStore.INSTANCE.setSelectedGroup(work);
        start();
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha")));
        menu(R.id.jj_action_switch_group);

        longClick("✓ Work");
        click("Rename");
        EditText name = find(roots().get(0), EditText.class, null);
        assertEquals("Work", name.getText().toString());
        name.setText("Office");
        click("Save");
        waitToast("Group renamed");
        waitShown("✓ Office");
        assertEquals("Office", SagerDatabase.Companion.getGroupDao().getById(work).getName());

        longClick("✓ Office");
        click("Copy subscription");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longClick("✓ Office");
        click("Delete");
        waitShown("确定删除分组“Office”及其中的全部节点吗？");
        click("删除");
        waitShown("分组已删除");
        waitShown("✓ Home");
        assertEquals(Arrays.asList("Home"), groupNames());
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Bravo")));
    }

    /** Job 8: tapping a node selects it. */
    @Test
    public void tapSelectsANode() {
        long group = group("Local", null);
        long alpha = node(group, "socks://127.0.0.1:1081#Alpha");
        long bravo = node(group, "socks://127.0.0.1:1082#Bravo");
        start();
        TestSupport.waitFor(() -> checkedRows().equals(Arrays.asList("Alpha")));
        assertEquals(alpha, DataStore.INSTANCE.getSelectedProxy());

        row("Bravo").performClick();
        TestSupport.waitFor(() -> checkedRows().equals(Arrays.asList("Bravo")));
        assertEquals(bravo, DataStore.INSTANCE.getSelectedProxy());
    }

    /** Job 9: the node menu pins and unpins, edits and saves, exports a share link and deletes. */
    @Test
    public void nodeMenuPinsEditsExportsAndDeletes() throws Exception {
        long group = group("Local", null);
        long alpha = node(group, "socks://user:pw@127.0.0.1:1081#Alpha");
        long bravo = node(group, "socks://127.0.0.1:1082#Bravo");
        start();
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha", "Bravo")));

        longClick("Bravo");
        click("置顶");
        click("置顶");
        waitToast("已置顶");
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Bravo", "Alpha")));
        longClick("Bravo");
        click("取消置顶");
        click("取消置顶");
        waitToast("已取消置顶");
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha", "Bravo")));

        longClick("Alpha");
        click("编辑");
        List<EditText> fields = fields();
        assertEquals(Arrays.asList("Alpha", "127.0.0.1", "1081", "pw"), texts(fields));
        fields.get(0).setText("Alpha Edited");
        fields.get(1).setText("10.0.0.9");
        fields.get(2).setText("8443");
        fields.get(3).setText("s3cret");
        click("保存");
        waitToast("已保存 · 端口 8443");
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha Edited", "Bravo")));

        longClick("Alpha Edited");
        click("导出");
        click("导出");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String exported = share.getStringExtra(Intent.EXTRA_TEXT);
        JSONObject stored = SagerDatabase.Companion.getProxyDao().getById(alpha).requireBean().toOutbound();
        assertEquals("10.0.0.9 8443 s3cret", stored.getString("server") + " " + stored.getInt("server_port")
                + " " + stored.getString("password"));
        AbstractBean parsed = FormatsKt.parseProxies(exported).get(0);
        assertEquals(stored.toString(), parsed.toOutbound().toString());
        assertEquals("Alpha Edited", parsed.name);

        longClick("Bravo");
        click("删除");
        click("删除");
        waitShown("节点已删除");
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha Edited")));
        assertNull(SagerDatabase.Companion.getProxyDao().getById(bravo));
    }

    // ---- faults on these paths ----

    /** The edit dialog refuses an empty address and ports that are not 1..65535, storing nothing. */
    @Test
    public void editRefusesBadAddressAndPorts() {
        long group = group("Local", null);
        long alpha = node(group, "socks://127.0.0.1:1081#Alpha");
        String stored = SagerDatabase.Companion.getProxyDao().getById(alpha).getBeanData();
        start();
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha")));
        longClick("Alpha");
        click("编辑");
        List<EditText> fields = fields();
        String[][] cases = {{"", "1081", "保存失败：服务器地址不能为空"}, {"10.0.0.9", "0", "保存失败：端口超出范围"},
                {"10.0.0.9", "65536", "保存失败：端口超出范围"}, {"10.0.0.9", "80a", "保存失败：端口必须是数字"}};
        for (String[] bad : cases) {
            fields.get(1).setText(bad[0]);
            fields.get(2).setText(bad[1]);
            click("保存");
            assertEquals(bad[2], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(stored, SagerDatabase.Companion.getProxyDao().getById(alpha).getBeanData());
        assertNotNull(shown("编辑节点"));
    }

    /** Deleting a group is refused for the last group and for a group whose update is running. */
    @Test
    public void groupDeleteRefusedForLastGroupAndWhileUpdating() {
        long only = group("Only", null);
        node(only, "socks://127.0.0.1:1081#Alpha");
        start();
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha")));
        menu(R.id.jj_action_switch_group);
        longClick("Only");
        click("Delete");
        waitShown("至少要保留一个分组");
        assertEquals(Arrays.asList("Only"), groupNames());

        long busy = group("Busy", "https://sub.example.invalid/busy");
        GroupUpdater.INSTANCE.getUpdating().add(busy);
        try {
            click("Cancel");
            click("取消");
            menu(R.id.jj_action_switch_group);
            longClick("Busy");
            click("Delete");
            waitShown("分组正在更新，请稍后再删除");
            assertEquals(Arrays.asList("Only", "Busy"), groupNames());
        } finally {
            GroupUpdater.INSTANCE.getUpdating().remove(busy);
        }
    }

    /** The download follows a redirect; a body with no node it knows fails and leaves no group. */
    @Test
    public void subscriptionFollowsRedirectsAndRefusesBodiesWithoutNodes() throws Exception {
        serve("/real", "socks://127.0.0.1:1081#Alpha\n", null);
        String moved = serve("/moved", null, null);
        redirects.put("/moved", "/real");
        String empty = serve("/empty", "just some text\n", null);
        start();
        menu(R.id.jj_action_add_sub);
        field(R.id.jj_sub_link).setText(empty);
        click("确定");
        waitShown("订阅更新失败");
        assertTrue(groupNames().isEmpty());
        assertEquals(View.VISIBLE, view(R.id.jj_state_view).getVisibility());

        menu(R.id.jj_action_add_sub);
        field(R.id.jj_sub_link).setText(moved);
        click("确定");
        TestSupport.waitFor(() -> rows().equals(Arrays.asList("Alpha")));
        assertEquals(moved, SagerDatabase.Companion.getGroupDao().allGroups().get(0).getSubscription().link);
    }

    // ---- helpers: app state ----

    private static long group(String name, String link) {
        ProxyGroup group = new ProxyGroup();
        group.setName(name);
        if (link != null) {
            SubscriptionBean subscription = new SubscriptionBean();
            subscription.link = link;
            group.setSubscription(subscription);
            group.setType(GroupType.SUBSCRIPTION);
        }
        return GroupManager.INSTANCE.createGroup(group).getId();
    }

    private static long node(long group, String link) {
        return ProfileManager.INSTANCE.createProfile(group, FormatsKt.parseProxies(link).get(0)).getId();
    }

    private static void pin(long node) {
        RuntimeEnvironment.getApplication().getSharedPreferences("node-pins", Context.MODE_PRIVATE)
                .edit().putBoolean("node-" + node, true).commit();
    }

    private static List<String> groupNames() {
        List<String> names = new ArrayList<>();
        for (ProxyGroup group : SagerDatabase.Companion.getGroupDao().allGroups()) names.add(group.displayName());
        return names;
    }

    // ---- helpers: screen ----

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        home = (JJHomeFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
        settle();
    }

    /** Runs the main looper on until animations and delayed posts of the next second are done. */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View view(int id) {
        return home.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void menu(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    private List<View> rowViews() {
        RecyclerView list = (RecyclerView) view(R.id.jj_node_list);
        List<View> rows = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return rows;
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (View row : rowViews()) names.add(((TextView) row.findViewById(R.id.item_jj_name)).getText().toString());
        return names;
    }

    private View row(String name) {
        for (View row : rowViews()) {
            if (((TextView) row.findViewById(R.id.item_jj_name)).getText().toString().equals(name)) return row;
        }
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private static String subtitle(View row) {
        return ((TextView) row.findViewById(R.id.item_jj_subtitle)).getText().toString();
    }

    private List<String> checkedRows() {
        List<String> names = new ArrayList<>();
        for (View row : rowViews()) {
            if (row.findViewById(R.id.item_jj_check).getVisibility() == View.VISIBLE) {
                names.add(((TextView) row.findViewById(R.id.item_jj_name)).getText().toString());
            }
        }
        return names;
    }

    /** The views of every showing dialog, newest first, then the activity's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private TextView shown(String text) {
        for (View root : roots()) {
            TextView found = find(root, TextView.class, text);
            if (found != null && found.isShown()) return found;
        }
        return null;
    }

    private void click(String text) {
        waitShown(text);
        TextView view = shown(text);
        View target = view;
        while (!target.isClickable()) target = (View) target.getParent();
        target.performClick();
        settle();
    }

    private void longClick(String text) {
        waitShown(text);
        TextView view = shown(text);
        View target = view;
        while (!target.isLongClickable()) target = (View) target.getParent();
        target.performLongClick();
        settle();
    }

    private EditText field(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The text fields of the newest showing dialog, in order. */
    private List<EditText> fields() {
        List<EditText> fields = new ArrayList<>();
        collect(roots().get(0), fields);
        return fields;
    }

    private static void collect(View root, List<EditText> out) {
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), out);
        }
    }

    private static List<String> texts(List<EditText> fields) {
        List<String> texts = new ArrayList<>();
        for (EditText field : fields) texts.add(field.getText().toString());
        return texts;
    }

    /** Pastes the text into the add dialog's link field and confirms. */
    private void paste(String text) {
        menu(R.id.jj_action_add_sub);
        field(R.id.jj_sub_link).setText(text);
        click("确定");
    }

    /**
     * Waits until the text shows. Simulated time runs on meanwhile: a snackbar waits for the one
     * before it (the manager is shared by every test) to time out and slide away.
     */
    private void waitShown(String text) {
        TestSupport.waitFor(() -> {
            if (shown(text) != null) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return false;
        });
    }

    private static void waitToast(String text) {
        TestSupport.waitFor(() -> ShadowToast.showedToast(text));
    }

    // ---- helpers: local subscription server ----

    private String serve(String path, String body, String userinfo) throws Exception {
        if (body != null) served.put(path, new String[]{body, userinfo});
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                userAgents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
                String asked = exchange.getRequestURI().getPath();
                String[] answer = served.get(asked);
                if (redirects.containsKey(asked)) {
                    exchange.getResponseHeaders().add("Location", redirects.get(asked));
                    exchange.sendResponseHeaders(302, -1);
                } else if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    if (answer[1] != null) exchange.getResponseHeaders().add("subscription-userinfo", answer[1]);
                    byte[] bytes = answer[0].getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
