/*
 * Drives MainActivity under Robolectric as a user would, by tapping drawer rows, settings rows,
 * dialog buttons and back presses, then checks what is shown, what DataStore and the rules table
 * hold, and which intents were started. Every test calls start() first, and the @After hook tears
 * down whatever activity the shared controller still holds. The main looper does not advance on
 * its own, so pump() and settleDrawer() run posted work, animations and drawer scrolling. The
 * recursive view searches only match shown views, so a hidden page or dialog is never found by
 * mistake.
 */
package io.nekohasekai.sagernet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.database.GroupManager;
import io.nekohasekai.sagernet.database.ProfileManager;
import io.nekohasekai.sagernet.database.ProxyEntity;
import io.nekohasekai.sagernet.database.ProxyGroup;
import io.nekohasekai.sagernet.database.RuleEntity;
import io.nekohasekai.sagernet.database.SagerDatabase;
import io.nekohasekai.sagernet.fmt.ConfigBuilderKt;
import io.nekohasekai.sagernet.fmt.ShareLinks;
import io.nekohasekai.sagernet.ui.DialogTemplates;
import io.nekohasekai.sagernet.ui.JJBlankFragment;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;
import io.nekohasekai.sagernet.ui.JJHomeFragment;
import io.nekohasekai.sagernet.ui.MainActivity;
import io.nekohasekai.sagernet.ui.RosePalette;
import io.nekohasekai.sagernet.ui.SettingsFragment;
import io.nekohasekai.sagernet.ui.ToolsFragment;
import io.nekohasekai.sagernet.ui.WebviewFragment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** Issue 5: MainActivity's drawer and the pages it opens, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DrawerPagesTest {

    /**
     * The route page must leave this rule and the next one out of its list.
     * routePageListsEditsTogglesAndDeletesRules stores both, asserts neither appears, and counts
     * them when it checks the table size after a delete.
     */
    private static final String AI_RULE = "\u6668\u661f \u00b7 \u4e3b\u6d41 AI \u805a\u5408\u5206\u6d41";
    private static final String TELEGRAM_RULE = "\u6668\u661f \u00b7 Telegram \u7edf\u4e00\u5206\u6d41";

    /**
     * Shared by start(), the helpers and finish(); a test that destroys the activity itself sets
     * it to null so finish() does not destroy it twice.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Replaced after controller.recreate(), because the old instance is gone once the activity is
     * recreated.
     */
    private MainActivity activity;

    @After
    public void finish() {
        // Pause, stop and destroy must run in this order so the activity leaves through the normal
        // lifecycle and its pollers and animations are released between tests.
        if (controller != null) controller.pause().stop().destroy();
    }

    // ---- jobs ----

    @Test
    public void drawerOpensFromNavIconAndEachRowPageFollowsSelection() {
        // Opens the drawer with a real tap on the toolbar's navigation icon rather than through
        // the back press that openDrawer() uses.
        start();
        View nav = navigationButton(activity.findViewById(R.id.toolbar));
        nav.performClick();
        settleDrawer();
        assertTrue(drawer().isDrawerOpen(drawerView()));
        // Before any page is opened, the home row is the only selected row.
        assertTrue(activity.findViewById(R.id.nav_home).isSelected());

        String[] labels = {"路由", "设置", "关于"};
        for (String label : labels) {
            // The label is found inside the drawer's light glass panel, and clickable() climbs
            // from the label text to the row that handles the tap.
            View row = clickable(findText(activity.getBinding().navGlassLight, label));
            row.performClick();
            pump();
            // A page counts as open when its own title shows inside the page host.
            assertNotNull(label, findText(pageHost(), label));
            assertTrue(label, row.isSelected());
            assertFalse(label, activity.findViewById(R.id.nav_home).isSelected());

            // The back control is found by its content description, not by text; closing the page
            // must collapse the glass panel and hand the selection back to the home row.
            findDescription(pageHost(), "返回菜单").performClick();
            pump();
            assertFalse(label, activity.getGlassExpanded());
            assertFalse(label, row.isSelected());
            assertTrue(label, activity.findViewById(R.id.nav_home).isSelected());
        }
        // Opening and closing pages never closes the drawer itself.
        assertTrue(drawer().isDrawerOpen(drawerView()));
    }

    @Test
    public void routePageListsEditsTogglesAndDeletesRules() throws Exception {
        // Each RuleEntity starts with id 0 so the DAO assigns one. The last argument differs for
        // each rule, which presumably sets the listing order.
        SagerDatabase.Companion.getRulesDao().createRule(new RuleEntity(0L, "Work", "domain:work.example", 0L, true, 1L));
        SagerDatabase.Companion.getRulesDao().createRule(new RuleEntity(0L, AI_RULE, "domain:ai.example", 0L, true, 2L));
        SagerDatabase.Companion.getRulesDao().createRule(new RuleEntity(0L, TELEGRAM_RULE, "domain:t.example", 0L, true, 3L));
        start();
        openDrawer();
        activity.findViewById(R.id.nav_route).performClick();
        // The list loads asynchronously, so the test waits for the row instead of asserting after
        // a fixed pump.
        TestSupport.waitFor(() -> findText(pageHost(), "Work") != null);
        assertNull(findText(pageHost(), AI_RULE));
        assertNull(findText(pageHost(), TELEGRAM_RULE));

        // The first shown switch belongs to "Work", the only listed rule. Its new state is read
        // back from the database, not from the view.
        find(pageHost(), SwitchCompat.class).performClick();
        TestSupport.waitFor(() -> !rule("Work").getEnabled());

        clickable(findText(pageHost(), "编辑")).performClick();
        pump();
        View editor = dialogRoot();
        EditText name = find(editor, EditText.class);
        name.setText("Office");
        clickable(findText(editor, "保存")).performClick();
        TestSupport.waitFor(() -> findText(pageHost(), "Office") != null);
        // Renaming through the editor must keep the domain list as it was.
        assertEquals("domain:work.example", rule("Office").getDomains());

        clickable(findText(pageHost(), "删除")).performClick();
        pump();
        // The first tap on the row's delete opens a confirmation dialog, and the second tap on
        // that dialog's own delete button removes the rule.
        clickable(findText(dialogRoot(), "删除")).performClick();
        // With "Office" gone, no listed rule remains, so the page shows this warning. The two
        // hidden rules are still in the table, hence the count of 2 below.
        String empty = activity.getString(R.string.route_warn);
        TestSupport.waitFor(() -> findText(pageHost(), empty) != null);
        assertNull(rule("Office"));
        assertEquals(2, SagerDatabase.Companion.getRulesDao().allRules().size());

        clickable(findText(pageHost(), "添加规则")).performClick();
        pump();
        View adder = dialogRoot();
        EditText newName = find(adder, EditText.class);
        ViewGroup fields = (ViewGroup) newName.getParent();
        newName.setText("Home");
        ((EditText) fields.getChildAt(fields.indexOfChild(newName) + 1)).setText("domain:home.example");
        clickable(findText(adder, "保存")).performClick();
        TestSupport.waitFor(() -> findText(pageHost(), "Home") != null);
        assertNull(findText(pageHost(), empty));
        // Builds a real config for a SOCKS node to prove the new rule reaches routing.
        // "domain:home.example" must come out as a domain_suffix entry sent to the "proxy"
        // outbound.
        ProxyEntity node = ProfileManager.INSTANCE.createProfile(GroupManager.INSTANCE.createGroup(new ProxyGroup()).getId(),
                ShareLinks.INSTANCE.parse("socks://127.0.0.1:1080#Node"));
        String rules = new JSONObject(ConfigBuilderKt.buildConfig(node)).getJSONObject("route").getJSONArray("rules").toString();
        assertTrue(rules, rules.contains("{\"domain_suffix\":[\"home.example\"],\"outbound\":\"proxy\"}"));
    }

    @Test
    public void settingsPageStoresAValueAndRefusesABadPort() {
        start();
        openSettings();
        clickPreference("混合代理端口");
        View dialog = dialogRoot();
        EditText port = find(dialog, EditText.class);
        // 2080 is the default mixed port shown before any change.
        assertEquals("2080", port.getText().toString());
        port.setText("70000");
        clickable(findText(dialog, activity.getString(android.R.string.ok))).performClick();
        // 70000 is above 65535, so the dialog stays open with an error on the field and DataStore
        // keeps 2080.
        assertEquals("请输入 1–65535 之间的端口", port.getError().toString());
        assertEquals(2080, DataStore.INSTANCE.getMixedPort());

        port.setText("3090");
        clickable(findText(dialog, activity.getString(android.R.string.ok))).performClick();
        pump();
        // A valid port dismisses the dialog, is stored, and appears in the row's summary on the
        // page.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3090, DataStore.INSTANCE.getMixedPort());
        assertNotNull(findText(pageHost(), "3090"));
    }

    @Test
    public void settingsResetRestoresTheCardSettingsButKeepsTheSelectedNode() {
        // Each of these values differs from its default, so the asserts after the reset prove the
        // reset restored them.
        DataStore.INSTANCE.setConnectionTestConcurrent(12);
        DataStore.INSTANCE.setProxyApps(true);
        DataStore.INSTANCE.setBypass(true);
        DataStore.INSTANCE.setIndividual("com.example.app");
        DataStore.INSTANCE.setMixedPort(3090);
        DataStore.INSTANCE.setSelectedProxy(7L);
        start();
        openSettings();
        clickPreference("重置设置");
        clickable(findText(dialogRoot(), activity.getString(android.R.string.ok))).performClick();
        pump();
        // After the reset: concurrency 5, both switches off, an empty app list and port 2080. The
        // selected node (7) must survive.
        assertEquals(5, DataStore.INSTANCE.getConnectionTestConcurrent());
        assertFalse(DataStore.INSTANCE.getProxyApps());
        assertFalse(DataStore.INSTANCE.getBypass());
        assertEquals("", DataStore.INSTANCE.getIndividual());
        assertEquals(2080, DataStore.INSTANCE.getMixedPort());
        assertEquals(7L, DataStore.INSTANCE.getSelectedProxy());
    }

    /** The STUN server is typed into the card's own field, so only the test's responder on 127.0.0.1 is asked. */
    @Test
    public void toolsPageRunsNatDiscoveryAgainstALocalStunServer() throws Exception {
        // Binding to port 0 on loopback picks a free port. The 10 s receive timeout ends the
        // responder thread even if no request arrives.
        try (DatagramSocket stun = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            stun.setSoTimeout(10_000);
            Thread responder = new Thread(() -> answerStun(stun));
            responder.start();
            start();
            openTools();
            View card = (View) findText(pageHost(), "NAT 行为发现").getParent();
            find(card, Button.class).performClick();
            pump();
            View dialog = dialogRoot();
            EditText server = find(dialog, EditText.class);
            // Typing the server into the dialog sends the request to the local responder and never
            // to a public STUN host.
            server.setText("127.0.0.1:" + stun.getLocalPort());
            clickable(findText(dialog, "开始")).performClick();
            // This button label appears once a run has ended, so it marks the moment the result
            // text is ready.
            TestSupport.waitFor(() -> findText(dialog, "重新检测") != null);
            responder.join(10_000);
            TextView body = findTextContaining(dialog, "映射地址");
            assertTrue(body.getText().toString(), body.getText().toString().contains("映射地址：127.0.0.1:"));
            // The mapped address equals the local one, so the card must report that no NAT was
            // found.
            assertTrue(body.getText().toString(), body.getText().toString().contains("未经过 NAT"));
            // The regex keeps only the digits of the round-trip line, for example "往返时延：203 ms"
            // gives "203". The value must be at least 200 because the responder sleeps 200 ms
            // before it answers.
            String rtt = body.getText().toString().replaceAll("(?s).*往返时延：(\\d+) ms.*", "$1");
            assertTrue(body.getText().toString(), Integer.parseInt(rtt) >= 200);

            clickable(findText(dialog, "关闭")).performClick();
            // Back from the tools page returns to the settings page; the glass panel stays
            // expanded because a page is still open.
            activity.getOnBackPressedDispatcher().onBackPressed();
            pump();
            assertNull(findText(pageHost(), "NAT 行为发现"));
            assertNotNull(findText(pageHost(), "设置"));
            assertTrue(activity.getGlassExpanded());
        }
    }

    @Test
    public void aboutPageOpensALicenceDocument() {
        start();
        openDrawer();
        clickable(findText(activity.getBinding().navGlassLight, "关于")).performClick();
        pump();
        assertNotNull(findText(pageHost(), "官方网站"));
        clickable(findText(pageHost(), "GNU GPL v3 · 完整条款")).performClick();
        View dialog = dialogRoot();
        assertNotNull(findText(dialog, "GNU GPL v3"));
        // The GPL text must start with its title line and version line, separated only by
        // whitespace; (?s) lets ".*" cross line ends.
        assertTrue(document(dialog, "29 June 2007").matches("(?s)GNU GENERAL PUBLIC LICENSE\\s+Version 3, 29 June 2007\\s.*"));
        clickable(findText(dialog, "关闭")).performClick();
        pump();
        // The first dialog was closed above, so dialogRoot() below returns the new licence dialog
        // and not the old one.
        clickable(findText(pageHost(), "CC BY 4.0 · 地球贴图完整许可")).performClick();
        assertTrue(document(dialogRoot(), "Attribution 4.0 International Public License")
                .matches("(?s)Creative Commons Attribution 4\\.0 International\\s+Creative Commons Corporation .*"));
    }

    /** The document text of a licence dialog, trimmed, once the text holding marker has been read. */
    private static String document(View dialog, String marker) {
        // The licence text is read asynchronously, so the test waits until a shown TextView
        // contains the marker and then reads it again.
        TestSupport.waitFor(() -> findTextContaining(dialog, marker) != null);
        return findTextContaining(dialog, marker).getText().toString().trim();
    }

    @Test
    public void dashboardIsReachedFromTheDrawerAndByTheHomeSwipe() {
        start();
        openDrawer();
        // The traffic row closes the drawer and shows the dashboard page in place of the home
        // page, with the floating nav button visible.
        activity.findViewById(R.id.nav_traffic).performClick();
        settleDrawer();
        assertFalse(drawer().isDrawerVisible(drawerView()));
        assertTrue(visible(JJBlankFragment.class));
        assertFalse(visible(JJHomeFragment.class));
        assertEquals(View.VISIBLE, activity.getBinding().jjNavButton.getVisibility());
        assertTrue(activity.findViewById(R.id.nav_traffic).isSelected());

        // Back from the dashboard returns to the home page instead of leaving the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        pump();
        assertTrue(visible(JJHomeFragment.class));
        assertFalse(visible(JJBlankFragment.class));

        View decor = activity.getWindow().getDecorView();
        float y = decor.getHeight() / 2f;
        float width = decor.getWidth();
        // A right-to-left swipe across the middle of the screen, from 80 % to 20 % of the width,
        // brings the dashboard back and selects its drawer row again.
        swipe(width * 0.8f, width * 0.2f, y);
        pump();
        assertTrue(visible(JJBlankFragment.class));
        assertFalse(visible(JJHomeFragment.class));
        assertTrue(activity.findViewById(R.id.nav_traffic).isSelected());
    }

    @Test
    public void webPanelLoadsSetsItsUrlAndCloses() {
        start();
        openTools();
        View card = (View) findText(pageHost(), "网页面板").getParent();
        find(card, Button.class).performClick();
        // settleDrawer() is used here because the card's button closes the drawer before the web
        // panel fragment is added.
        settleDrawer();
        WebviewFragment panel = fragment(WebviewFragment.class);
        assertNotNull(panel);
        WebView web = panel.mWebView;
        // The panel first loads the URL stored in DataStore, as recorded by the WebView shadow.
        assertEquals(DataStore.INSTANCE.getYacdURL(), shadowOf(web).getLastLoadedUrl());

        panel.toolbar.getMenu().performIdentifierAction(R.id.action_set_url, 0);
        pump();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The new URL is typed into the set-URL dialog; confirming must store it and reload the
        // same WebView with it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("http://127.0.0.1:9191/ui");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals("http://127.0.0.1:9191/ui", DataStore.INSTANCE.getYacdURL());
        assertEquals("http://127.0.0.1:9191/ui", shadowOf(web).getLastLoadedUrl());

        // The close action removes the fragment completely and shows the home page again.
        panel.toolbar.getMenu().performIdentifierAction(R.id.close, 0);
        pump();
        assertNull(fragment(WebviewFragment.class));
        assertTrue(visible(JJHomeFragment.class));
    }

    @Test
    public void proxyTrafficPageShowsTheRecordedTraffic() throws Exception {
        // The page reads its figures from this JSON file in the no-backup directory, so writing it
        // first gives fixed input: 1024 + 2048 = 3072 bytes, shown as 3.00 KiB.
        Files.write(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "proxy-app-traffic.json").toPath(),
                "[{\"package\":\"unknown\",\"upload\":1024,\"download\":2048}]".getBytes(StandardCharsets.UTF_8));
        start();
        openDrawer();
        clickable(findText(activity.getBinding().navGlassLight, "代理流量统计")).performClick();
        pump();
        TestSupport.waitFor(() -> findText(pageHost(), "已代理总流量 3.00 KiB\n上传 1.00 KiB · 下载 2.00 KiB") != null);
        // A package the page cannot resolve is shown under a fallback name followed by its package
        // id.
        assertNotNull(findText(pageHost(), "未识别应用\nunknown\n3.00 KiB  ↑ 1.00 KiB  ↓ 2.00 KiB"));
        // Closing the page stops its poller.
        findDescription(pageHost(), "返回菜单").performClick();
        pump();
    }

    @Test
    public void themePillSwitchesLightAndDarkAndKeepsItAcrossRestarts() {
        start();
        openDrawer();
        clickable(findText(activity.getBinding().navGlassLight, "切换暗色模式")).performClick();
        pump();
        // The dark choice is stored in the "localAppearance" preferences under "dark", not in
        // DataStore.
        assertTrue(activity.getSharedPreferences("localAppearance", 0).getBoolean("dark", false));
        assertNotNull(findText(activity.getBinding().navGlassLight, "切换亮色模式"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        settleDrawer();

        // Recreating reads the stored choice again; the dark navigation bar colour proves the
        // theme came back without any tap.
        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(0xff18191c, activity.getWindow().getNavigationBarColor());
        openDrawer();
        clickable(findText(activity.getBinding().navGlassLight, "切换亮色模式")).performClick();
        pump();
        assertFalse(activity.getSharedPreferences("localAppearance", 0).getBoolean("dark", true));
        // Switching back stores false and sets the navigation bar to white.
        assertEquals(0xffffffff, activity.getWindow().getNavigationBarColor());
        assertNotNull(findText(activity.getBinding().navGlassLight, "切换暗色模式"));
    }

    @Test
    public void diagnosticLogStartsStopsAndSharesThroughTheFileProvider() throws Exception {
        start();
        openDrawer();
        clickable(findText(activity.getBinding().navGlassLight, "诊断日志")).performClick();
        pump();
        View dialog = dialogRoot();
        File cache = activity.getCacheDir();
        clickable(findText(dialog, "开始录制")).performClick();
        // While recording, a marker file sits in the cache directory. Stopping deletes it and
        // leaves the log, which must begin with the start line and hold both NetworkDiag lines.
        assertTrue(new File(cache, "diagnostic-recording").exists());
        assertNotNull(findText(dialog, "正在录制，请重新连接代理"));

        clickable(findText(dialog, "结束录制")).performClick();
        assertFalse(new File(cache, "diagnostic-recording").exists());
        String log = new String(Files.readAllBytes(new File(cache, "diagnostic.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("Diagnostic recording started"));
        assertTrue(log, log.contains("[NetworkDiag] start") && log.contains("[NetworkDiag] stop"));

        clickable(findText(dialog, "分享日志")).performClick();
        // Sharing starts a chooser that wraps an ACTION_SEND intent. Its stream is a content URI
        // for the log in the cache directory, served under this FileProvider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.example.proxy.cache/cache/diagnostic.log"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void refusedInstalledAppsPermissionShowsTheGate() {
        String permission = "com.android.permission.GET_INSTALLED_APPS";
        PermissionInfo info = new PermissionInfo();
        info.name = permission;
        info.packageName = "android";
        info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        // Robolectric only treats a permission as requestable once it is registered, so the
        // permission is added as dangerous and then denied before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The activity asks for the installed-apps permission at start; the request code is reused
        // below to deliver a refusal.
        assertEquals(permission, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, new String[]{permission},
                new int[]{PackageManager.PERMISSION_DENIED});
        pump();
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        View root = gate.getWindow().getDecorView();
        assertNotNull(findText(root, "需要应用列表读取权限"));
        assertNotNull(findText(root, "未授予应用列表读取权限无法正常工作"));
        // The gate cannot be cancelled, so the user cannot dismiss it without acting on it.
        assertFalse(shadowOf(gate).isCancelable());

        // The retry button opens this app's details page in system settings, identified by a
        // "package:" URI.
        clickable(findText(root, "重新申请")).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }

    // ---- faults on these paths ----

    /** The list, JSON and URL-test rows open the glass editors SettingsFragment joins; bad JSON and a URL without a host are refused. */
    @Test
    public void settingsRowsOpenTheirGlassEditorsAndRefuseBadInput() {
        start();
        openSettings();
        String ok = activity.getString(android.R.string.ok);
        clickPreference("应用请求 TLS 版本");
        // The list editor offers its choices as rows; tapping the TLS 1.3 row stores "1.3" and
        // closes the editor.
        clickable(findTextContaining(dialogRoot(), "仅 TLS 1.3")).performClick();
        pump();
        assertEquals("1.3", DataStore.INSTANCE.getAppTLSVersion());

        clickPreference("全局自定义配置");
        View config = dialogRoot();
        EditText json = find(config, EditText.class);
        // "[1]" is valid JSON but an array, not an object, so it is refused with an error and the
        // dialog stays open.
        json.setText("[1]");
        clickable(findText(config, ok)).performClick();
        assertEquals("请输入有效的 JSON 对象，或清空以停用自定义配置", json.getError().toString());
        json.setText("{\"log\":{}}");
        clickable(findText(config, ok)).performClick();
        pump();
        assertEquals("{\"log\":{}}", DataStore.INSTANCE.getGlobalCustomConfig());
        // An accepted config marks the settings dirty, and the row's summary changes to the
        // enabled text.
        assertTrue(DataStore.INSTANCE.getDirty());
        assertNotNull(findText(pageHost(), "已启用"));

        clickPreference("测速地址");
        View test = dialogRoot();
        EditText url = find(test, EditText.class);
        // "http:nohost" has a scheme but no host, so it is refused and the dialog stays open.
        url.setText("http:nohost");
        clickable(findText(test, ok)).performClick();
        assertEquals("请输入有效的 HTTP/HTTPS 链接", url.getError().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Reset (confirmed in RequestedUpdates.confirm) removes the stored values of the page and rebuilds it with the defaults. */
    @Test
    public void resetSettingsPutsTheRowsBackToTheirDefaults() {
        DataStore.INSTANCE.setMixedPort(3090);
        DataStore.INSTANCE.setAppTLSVersion("1.3");
        start();
        openSettings();
        // The stored port is shown before the reset, so the summary "2080" afterwards proves the
        // page was rebuilt.
        assertNotNull(findText(pageHost(), "3090"));
        clickPreference("重置设置");
        View confirm = dialogRoot();
        assertNotNull(findText(confirm, activity.getString(R.string.reset_settings_message)));
        clickable(findText(confirm, activity.getString(android.R.string.ok))).performClick();
        pump();
        assertEquals(2080, DataStore.INSTANCE.getMixedPort());
        // "1.2" is the TLS version the reset falls back to.
        assertEquals("1.2", DataStore.INSTANCE.getAppTLSVersion());
        assertNotNull(findText(pageHost(), "2080"));
    }

    /** Drawer pages sit in containers built in code: a restart keeps the root page (here the dashboard) and drops the pages. */
    @Test
    public void recreatingWithDrawerPagesOpenKeepsTheRootAndDropsThePages() {
        start();
        openDrawer();
        activity.findViewById(R.id.nav_traffic).performClick();
        settleDrawer();
        // The floating nav button on the dashboard opens the drawer again, from which settings and
        // then tools are opened on top of the dashboard.
        activity.getBinding().jjNavButton.performClick();
        settleDrawer();
        activity.findViewById(R.id.nav_settings).performClick();
        pump();
        clickPreference("工具");
        assertNotNull(fragment(ToolsFragment.class));

        controller.recreate();
        activity = controller.get();
        pump();
        // After recreate the dashboard is the visible root page, neither drawer page exists, and
        // the panel is collapsed.
        assertTrue(visible(JJBlankFragment.class));
        assertNull(fragment(SettingsFragment.class));
        assertNull(fragment(ToolsFragment.class));
        assertFalse(activity.getGlassExpanded());
        assertTrue(activity.findViewById(R.id.nav_traffic).isSelected());
    }

    /** The drawer capsule is opaque with frostVeil 0 (drawing it used to throw), and a veil changed after the first draw is rebuilt. */
    @Test
    public void glassCapsuleDrawsOpaqueDrawerAndRebuildsAChangedVeil() {
        start();
        openDrawer();
        View decor = activity.getWindow().getDecorView();
        // Draws the whole window once, drawer included, into a bitmap the size of the decor view;
        // this only has to finish without throwing.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));

        // A veil changed after the first draw looks like one set from the start.
        JJGlassCapsule capsule = capsule(0.97f, 0xFF0000);
        // 0xFF0000 has no alpha byte, and with a veil of 0.97 the centre pixel is strongly red.
        assertTrue(Color.red(centre(capsule)) > 200);
        capsule.setFrostVeilColor(0x0000FF);
        // After each change, the centre pixel must match that of a fresh capsule built with the
        // same settings, so a change after the first draw leaves no stale veil.
        assertEquals(centre(capsule(0.97f, 0x0000FF)), centre(capsule));
        capsule.setFrostVeil(0.5f);
        assertEquals(centre(capsule(0.5f, 0x0000FF)), centre(capsule));

        JJGlassCapsule opaque = new JJGlassCapsule(activity);
        opaque.setOpaqueVeil(true);
        // An opaque veil paints the palette's capsule surface colour with full alpha (0xFF000000
        // is OR-ed in).
        assertEquals(0xFF000000 | RosePalette.capsuleSurface(activity), centre(opaque));
    }

    /** Closing a drawer page while it still fades in goes on from the page's alpha, with no jump; a destroy mid-morph is no crash. */
    @Test
    public void drawerPageMorphReversesWithoutAJumpAndSurvivesADestroy() {
        start();
        openDrawer();
        // Frames then wait for the clock, so the morph can be caught half way.
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.nav_settings).performClick();
        View page = pageHost();
        // Advances 16 ms at a time, at most 60 steps, until the alpha reaches 0.3. The assert then
        // needs the page caught between 0.2 and 0.9.
        for (int i = 0; i < 60 && page.getAlpha() < 0.3f; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        float alpha = page.getAlpha();
        assertTrue(alpha > 0.2f && alpha < 0.9f);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back reverses the morph from the current alpha, so right after the press the alpha is
        // unchanged within 0.01.
        assertEquals(alpha, page.getAlpha(), 0.01f);
        // The activity can go while the morph runs.
        controller.pause().stop().destroy();
        // The controller is cleared so finish() does not destroy the activity a second time.
        controller = null;
    }

    /** An adopted platform alert whose message is taller than the screen keeps its buttons on screen. */
    @Test
    public void adoptedAlertKeepsALongMessageAboveItsButtons() {
        start();
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setTitle("更新")
                .setMessage("更新说明\n".repeat(300)).setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
        // adoptWindow returns true when it takes over the dialog's window; the OK button must then
        // end within the display height.
        assertTrue(DialogTemplates.adoptWindow(dialog.getWindow()));
        pump();
        View ok = findText(dialog.getWindow().getDecorView(), activity.getString(android.R.string.ok));
        int[] at = new int[2];
        ok.getLocationOnScreen(at);
        assertTrue(ok.getHeight() > 0);
        assertTrue(at[1] + ok.getHeight() <= activity.getResources().getDisplayMetrics().heightPixels);
    }

    /** In an adopted dialog of glass-capsule choices the selected one gets the selected border. */
    @Test
    public void adoptedCapsuleChoicesShowWhichIsSelected() {
        start();
        Dialog dialog = new Dialog(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        JJGlassCapsule[] choices = new JJGlassCapsule[2];
        for (int i = 0; i < 2; i++) {
            JJGlassCapsule choice = choices[i] = new JJGlassCapsule(activity);
            choice.addView(new TextView(activity));
            choice.setClickable(true);
            // Only the first choice is selected, so after adoption the two capsules must have
            // different border colours.
            choice.setSelected(i == 0);
            column.addView(choice);
        }
        dialog.setContentView(column);
        dialog.show();
        assertTrue(DialogTemplates.adoptWindow(dialog.getWindow()));
        assertNotEquals(choices[1].getBorderColor(), choices[0].getBorderColor());
    }

    // ---- helpers ----

    private void start() {
        // setup() runs create, start, resume and the first layout, and pump() then runs the work
        // they post.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump();
    }

    /** Runs posted work and frames for one second of looper time. */
    private static void pump() {
        // Twenty steps of 50 ms give one second of looper time, enough for the page and dialog
        // animations in these tests.
        for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private DrawerLayout drawer() {
        return activity.getBinding().drawerLayout;
    }

    private View drawerView() {
        return activity.getBinding().navLightContainer;
    }

    private ViewGroup pageHost() {
        return activity.getBinding().navGlassPageHost;
    }

    /** The drawer slides in draw passes (computeScroll), which Robolectric does not run by itself. */
    private void settleDrawer() {
        // Each step runs one drawer scroll and 16 ms of looper time; 100 steps cover 1.6 s of
        // sliding before the final pump.
        for (int i = 0; i < 100; i++) {
            drawer().computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        pump();
    }

    private void openDrawer() {
        // On the home page a back press opens the drawer, which is why the helper can open it this
        // way.
        activity.getOnBackPressedDispatcher().onBackPressed();
        settleDrawer();
        assertTrue(drawer().isDrawerOpen(drawerView()));
    }

    private void openSettings() {
        openDrawer();
        activity.findViewById(R.id.nav_settings).performClick();
        pump();
    }

    private void openTools() {
        openSettings();
        // Tools is a row of the settings page, so opening it goes through the settings list.
        clickPreference("工具");
        pump();
        assertNotNull(findText(pageHost(), "NAT 行为发现"));
    }

    /** Scrolls the settings list to the row titled [title] and taps it. */
    private void clickPreference(String title) {
        RecyclerView list = find(pageHost(), RecyclerView.class);
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The loop does not stop at a match, so the last row with this title wins;
            // contentEquals compares the title as a CharSequence.
            if (title.contentEquals(adapter.getItem(i).getTitle())) position = i;
        }
        assertTrue(title, position >= 0);
        // The row's view only exists once it is scrolled into view; otherwise
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        pump();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    private View dialogRoot() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is checked, and it must be showing, so a dialog that was
        // dismissed too early fails here.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private boolean visible(Class<? extends Fragment> type) {
        Fragment fragment = fragment(type);
        // A fragment that is still added but hidden counts as not visible.
        return fragment != null && fragment.isVisible();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(Class<T> type) {
        // Only the activity's own fragment manager is searched, not child managers, and the first
        // fragment of the type is returned.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (T) fragment;
        }
        return null;
    }

    private void swipe(float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        // Move points lie at 20 % and 60 % of the distance. On the 1233 px wide screen (411 dp at
        // 3x), from 986.4 to 246.6 they are 838.44 and 542.52.
        float[] xs = {fromX, fromX - (fromX - toX) * 0.2f, fromX - (fromX - toX) * 0.6f, toX};
        // All events share the down time; moves follow at 16 ms steps and the up at 80 ms, so the
        // gesture reads as a fast fling.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i < xs.length; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static RuleEntity rule(String name) {
        // Names are compared exactly; null means no rule has the name, which the tests use to
        // check a rename or delete.
        for (RuleEntity rule : SagerDatabase.Companion.getRulesDao().allRules()) {
            if (rule.getName().equals(name)) return rule;
        }
        return null;
    }

    /** Answers one STUN binding request, 200 ms after it came, with the sender's address as XOR-MAPPED-ADDRESS. */
    private static void answerStun(DatagramSocket socket) {
        try {
            byte[] request = new byte[1500];
            DatagramPacket packet = new DatagramPacket(request, request.length);
            socket.receive(packet);
            byte[] response = new byte[32];
            // Bytes 0 and 1 form the STUN message type 0x0101, a binding success response, and
            // bytes 2 and 3 give a body length of 12 (32 bytes minus the 20-byte header).
            response[1] = 0x01;
            response[0] = 0x01;
            response[3] = 12;
            // Bytes 4 to 19 of the request (magic cookie and transaction id) are copied back, so
            // the client can match the answer to its request.
            System.arraycopy(request, 4, response, 4, 16);
            // The one attribute is type 0x0020, XOR-MAPPED-ADDRESS, of length 8; byte 25 sets the
            // family to IPv4.
            response[21] = 0x20;
            response[23] = 8;
            response[25] = 1;
            // The port is XOR-ed with the top 16 bits of the magic cookie, 0x2112, and the address
            // with the cookie bytes the request carried at offset 4.
            int port = packet.getPort() ^ 0x2112;
            response[26] = (byte) (port >> 8);
            response[27] = (byte) port;
            byte[] address = packet.getAddress().getAddress();
            for (int i = 0; i < 4; i++) response[28 + i] = (byte) (address[i] ^ request[4 + i]);
            // The 200 ms delay gives the round trip the test checks as at least 200 ms.
            Thread.sleep(200);
            socket.send(new DatagramPacket(response, response.length, packet.getSocketAddress()));
        } catch (Exception closed) {
            // The test closes the socket when it ends.
        }
    }

    private JJGlassCapsule capsule(float veil, int color) {
        JJGlassCapsule capsule = new JJGlassCapsule(activity);
        capsule.setFrostVeil(veil);
        capsule.setFrostVeilColor(color);
        return capsule;
    }

    private static int centre(View view) {
        // Measured and laid out at exactly 200 by 100, so the pixel read below is (100, 50), the
        // middle of the capsule.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(100, 50);
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button is the ImageButton whose drawable is the toolbar's navigation
            // icon itself; the comparison is by identity.
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) return child;
        }
        throw new AssertionError("no navigation button");
    }

    private static View clickable(View view) {
        View current = view;
        while (current != null && !current.isClickable()) current = (View) current.getParent();
        assertNotNull(current);
        return current;
    }

    private static TextView findText(View root, String text) {
        // Only shown TextViews with exactly this text match, checked depth-first in child order,
        // so the first visible match is the one returned.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView findTextContaining(View root, String text) {
        // Matches any part of the text, for result bodies and licence documents whose full text is
        // not known.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextContaining(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findDescription(View root, String description) {
        // String.valueOf turns a missing description into "null", so a view without a description
        // never matches a real one.
        if (root.isShown() && description.equals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findDescription(group.getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // Returns the first shown view of the type, parent before children, which is why the first
        // switch or edit field on a page is the one found.
        if (type.isInstance(root) && root.isShown()) return (T) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
