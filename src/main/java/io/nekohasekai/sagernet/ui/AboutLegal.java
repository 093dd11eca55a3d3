/*
 * Builds the legal and acknowledgement section of an about screen out of plain views, and opens
 * bundled license documents in a dialog. The public append adds titled cards to a vertical layout
 * supplied by the caller. Small builders (card, paragraph, button, link) each create one view,
 * style it through UiComponents and add it to the given parent with their own top margin. Buttons
 * either open an external URL or call document, which shows a dialog at once with a placeholder
 * and then fills it from a text asset under licenses/. Successfully read text is kept in a static
 * cache keyed by asset name, the read itself runs on a shared executor, and the result is posted
 * back to the main looper.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.nekohasekai.sagernet.ktx.AsyncsKt;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public final class AboutLegal {

    /**
     * Runs asset reads so the main thread is not blocked by disk I/O.
     */
    private static final ExecutorService IO = AsyncsKt.SHARED_EXECUTOR;
    /**
     * Bound to the main looper; the reader task posts its view update through it because views may
     * only be changed on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Maps an asset file name to its full decoded text for the life of the process. Only
     * successful reads are stored, so a failed read is tried again the next time that document is
     * opened; a concurrent map because the executor thread writes while the main thread reads.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private AboutLegal() { }

    private static Thread daemonThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "about-licenses");
        thread.setDaemon(true);
        return thread;
    }

    private static int dp(Activity activity, float dp) {
        return UiComponents.dp(activity, dp);
    }

    /**
     * Builds a text view with the size in sp, no font padding and 3dp of extra line spacing;
     * secondary picks the muted UiComponents style instead of the normal text style.
     */
    private static TextView text(Activity activity, String value, int sp, boolean secondary) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(activity, 3), 1f);
        if (secondary) {
            UiComponents.secondary(view);
        } else {
            UiComponents.text(view);
        }
        return view;
    }

    /**
     * Creates a padded vertical panel with a medium-weight heading, appends it to parent with a
     * 12dp top margin and returns it, so callers add their rows into the card rather than into
     * parent.
     */
    private static LinearLayout card(Activity activity, LinearLayout parent, String title) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(
                dp(activity, 16),
                dp(activity, 16),
                dp(activity, 16),
                dp(activity, 16)
        );
        UiComponents.panel(card);

        TextView heading = text(activity, title, 16, false);
        heading.setTypeface(Typeface.create("sans-serif-medium", 
                Typeface.NORMAL));
        card.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(activity, 12);
        parent.addView(card, params);
        return card;
    }

    private static void paragraph(Activity activity, LinearLayout parent, String value) {
        TextView view = text(activity, value, 12, true);
        view.setTextIsSelectable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(activity, 10);
        parent.addView(view, params);
    }

    /**
     * Builds a full-width clickable row styled as an action; setSingleLine(false) lets long labels
     * wrap instead of being cut off. The runnable runs on every click.
     */
    private static void button(Activity activity, LinearLayout parent, String label, Runnable action) {
        TextView view = text(activity, label, 14, false);
        UiComponents.action(view);
        view.setSingleLine(false);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setPadding(
                dp(activity, 14),
                dp(activity, 10),
                dp(activity, 14),
                dp(activity, 10)
        );
        view.setOnClickListener(clicked -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(activity, 8);
        parent.addView(view, params);
    }

    /**
     * Adds a button labelled with the name plus an arrow that opens url in whatever app handles
     * ACTION_VIEW, with detail as a paragraph underneath.
     */
    private static void link(
            Activity activity,
            LinearLayout parent,
            String name,
            String detail,
            String url
    ) {
        button(activity, parent, name + "  ↗", () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "没有可打开链接的应用", Toast.LENGTH_SHORT).show();
            }
        });
        paragraph(activity, parent, detail);
    }

    public static void append(Activity activity, LinearLayout parent) {
        LinearLayout official = card(activity, parent, "官方网站");
        link(activity, official, "project-site.example",
                "JiajiaBox 官方站点 · 发布与更新入口", "https://project-site.example");
        paragraph(activity, official, "欢迎访问 project-site.example 获取最新版本、公告与使用说明。");

        LinearLayout origin = card(activity, parent, "JiajiaBox 开源声明");
        paragraph(activity, origin,
                "JiajiaBox 的原创代码与本项目修改部分基于 GNU GPL v3.0 开源，版权所有 © 2026 example-user。");
        paragraph(activity, origin,
                "本声明仅适用于 JiajiaBox 的原创代码与修改内容；随应用分发的上游组件仍受其各自许可证约束，原作者、版权和许可条件继续有效。");
        button(activity, origin, "GNU GPL v3.0 · 完整条款",
                () -> document(activity, "JiajiaBox GPL-3.0 License", "GPL-3.0.txt"));

        LinearLayout projects = card(activity, parent, "开源鸣谢");
        link(activity, projects, "sing-box",
                "代理核心 · nekohasekai 与贡献者 · GPL-3.0-or-later",
                "https://github.com/SagerNet/sing-box");
        link(activity, projects, "libneko",
                "NekoBox Go 基础库 · GPL-3.0-or-later（具体条件以其上游 LICENSE 为准）",
                "https://github.com/LandaroDayo/libneko");
        link(activity, projects, "libcore",
                "SagerNet 网络与核心桥接 · GPL-3.0-or-later",
                "https://github.com/SagerNet/SagerNet");
        link(activity, projects, "SagerNet",
                "Android 客户端与核心桥接的上游基础",
                "https://github.com/SagerNet/SagerNet");
        link(activity, projects, "shadowsocks-android",
                "Android GUI 上游贡献",
                "https://github.com/shadowsocks/shadowsocks-android");
        link(activity, projects, "Yacd-meta",
                "内置 Web Dashboard 上游",
                "https://github.com/MetaCubeX/Yacd-meta");
        link(activity, projects, "Solar System Scope",
                "地球昼夜及云层贴图 · INOVE · CC BY 4.0（已转换格式与缩小云图）",
                "https://www.solarsystemscope.com/textures/");
        button(activity, projects, "CC BY 4.0 · 地球贴图完整许可",
                () -> document(activity, "Creative Commons Attribution 4.0", "CC-BY-4.0.txt"));
        button(activity, projects,
                "全球连接地球 · 实现与数据说明",
                () -> document(activity, "全球连接地球", "Global-Globe-NOTICE.txt"));

        LinearLayout legal = card(activity, parent, "许可证与版权");
        paragraph(activity, legal,
                "JiajiaBox 基于 NekoBox for Android / SagerNet 修改，并使用 sing-box、libcore 与 libneko 等上游组件。JiajiaBox 原创代码适用 GNU GPL v3.0；sing-box 与 libcore 的相关部分适用 GPL-3.0-or-later，libneko 的具体条件以其上游发布为准。");
        paragraph(activity, legal,
                "Copyright © 2026 example-user（JiajiaBox 原创代码与修改）\n"
                        + "Copyright © 2023–2024 LandaroDayo & NekoBox Authors\n"
                        + "Copyright © 2021 nekohasekai（SagerNet / libcore）\n"
                        + "Copyright © 2022 nekohasekai（sing-box）\n"
                        + "原始声明和完整条款可在下方离线阅读。");
        paragraph(activity, legal,
                "再分发时请同时保留 JiajiaBox 的 GPL-3.0 声明和各上游组件的版权、许可证及通知文件。本软件不提供任何担保；具体条件以对应许可证全文为准。");
        button(activity, legal, "GNU GPL v3 · 完整条款",
                () -> document(activity, "GNU GPL v3", "GPL-3.0.txt"));
        button(activity, legal, "上游版权与许可声明",
                () -> document(activity, "上游版权与许可声明", "UPSTREAM-NOTICES.txt"));
        button(activity, legal, "上游作者与贡献者",
                () -> document(activity, "上游作者与贡献者", "AUTHORS.txt"));
        button(activity, legal, "JiajiaBox 修改与分发说明",
                () -> document(activity, "JiajiaBox 修改与分发说明", "JiajiaBox-NOTICE.txt"));

        LinearLayout source = card(activity, parent, "源码与版本关系");
        paragraph(activity, source,
                "上游项目链接用于溯源，不能代替包含本软件修改的对应源码。分发 GPL 覆盖的可执行版本时，还需提供相应源码和必要构建脚本。");
        paragraph(activity, source,
                "本版本对应源码发布地址： https://github.com/example-user/JiajiaBox");
        paragraph(activity, source,
                "本软件为独立修改版本，非 NekoBox、SagerNet 或 sing-box 官方发行版，不表示上游认可或背书。");
    }

    /**
     * Shows a dialog with a title, a scrollable body and a close action, then fills the body with
     * the asset text, either straight from the cache or from a background read.
     */
    private static void document(Activity activity, String title, String asset) {
        // Returns without doing anything when the activity is finishing or destroyed, because a
        // dialog window cannot be attached to an activity that is going away.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Dialog dialog = new Dialog(activity);
        LinearLayout layout = UiComponents.column(activity);
        UiComponents.panel(layout);
        layout.addView(UiComponents.title(activity, title));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        TextView body = text(activity, "正在读取…", 14, false);
        body.setTextIsSelectable(true);
        body.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // A height of 0 with weight 1 gives the scroll view whatever height remains after the
        // title and the action row, so long documents scroll inside the dialog instead of pushing
        // the close action off screen.
        layout.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        LinearLayout actions = UiComponents.actions(activity);
        TextView close = text(activity, "关闭", 14, false);
        close.setOnClickListener(ignored -> dialog.dismiss());
        UiComponents.addAction(actions, close);
        layout.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        dialog.setContentView(layout);
        AppMotion.show(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves the panel styling on layout as the dialog's
            // only visible surface.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the smaller of 560dp and 92% of the screen width, height the smaller of
            // 720dp and 84% of the screen height. On a screen 1080 pixels wide, 1080 * 0.92 =
            // 993.6, which the int cast truncates to 993 and which is used only if it is below
            // dp(560).
            window.setLayout(
                    Math.min(dp(activity, 560),
                            (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f)),
                    Math.min(dp(activity, 720),
                            (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.84f))
            );
        }

        // A cached text replaces the placeholder right away on the main thread, and no background
        // task is started.
        String cached = CACHE.get(asset);
        if (cached != null) {
            body.setText(cached);
            return;
        }
        // Read the bundled document off the main thread, then show it if the dialog is still open.
        IO.execute(() -> {
            String value;
            // Asset access goes through the application context; try-with-resources closes the
            // reader and the stream on both success and failure.
            try (InputStream input = activity.getApplicationContext()
                    .getAssets().open("licenses/" + asset);
                 Reader reader = new InputStreamReader(input, "UTF-8")) {
                StringBuilder builder = new StringBuilder();
                // Reads in chunks of 4096 characters and appends only the count actually read,
                // since the last chunk is usually partial.
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, read);
                }
                value = builder.toString();
                // Stored only after the whole file has been decoded, so partial text is never
                // cached.
                CACHE.put(asset, value);
            } catch (IOException e) {
                Log.e("AboutLegal", "Cannot read bundled license", e);
                value = "无法读取本地许可证文档。请重新安装完整安装包。";
            }
            // Copied to a local that is effectively final, because value is assigned in two
            // branches and a lambda can capture only effectively final variables.
            String result = value;
            MAIN.post(() -> {
                // The user may have closed the dialog or left the screen while the read ran; in
                // that case the text is dropped, though a successful read stays in the cache.
                if (dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                    body.setText(result);
                }
            });
        });
    }
}
