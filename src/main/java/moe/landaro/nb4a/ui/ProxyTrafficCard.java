/*
 * Builds a menu entry and a page showing per-app proxied traffic. addMenu inserts a pill button
 * that calls MainActivity.openProxyTraffic, and buildPage lays out the page inside a given host
 * frame. After layout, buildPage starts a background single-thread scheduler that rereads a JSON
 * array from the no-backup files directory every two seconds, totals and sorts it, and posts the
 * rendering to the main thread. Detaching the page from the window shuts the scheduler down.
 */
package moe.landaro.nb4a.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.nekohasekai.sagernet.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProxyTrafficCard {

    /**
     * Requires context to be a MainActivity; the casts below fail otherwise.
     */
    public static void addMenu(Context context, LinearLayout menu) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView button = text(context, "代理流量统计", 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        FrameLayout pill = ((MainActivity) context).makeDarkPill();
        button.setTextColor(0xFFF0F0F3);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        pill.setFocusable(true);
        pill.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(46 * density));
        params.bottomMargin = Math.round(6 * density);
        // Inserts before the current last child so an existing final entry stays at the bottom; on
        // an empty menu max turns -1 into index 0.
        menu.addView(pill, Math.max(0, menu.getChildCount() - 1), params);
        pill.setOnClickListener(v -> ((MainActivity) context).openProxyTraffic());
    }

    /**
     * The page's children in order are root, the summary text, then a scroll view that takes the
     * remaining height through weight 1. Only root is returned to the caller; summary and list are
     * updated solely by the polling task.
     */
    public static LinearLayout buildPage(Context context, FrameLayout host) {
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(padding, padding, padding, padding);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        page.addView(root);
        TextView summary = text(context, "正在读取…", 16);
        summary.setPadding(0, padding, 0, padding);
        page.addView(summary);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        host.addView(page, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Each built page gets its own executor, and nothing restarts it after shutdown.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        // Stop polling once the page leaves the window.
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) { executor.shutdownNow(); }
        });
        // Runs immediately, then two seconds after each run ends. The catch-all below keeps the
        // task alive, since an exception escaping a scheduleWithFixedDelay task cancels all later
        // runs.
        executor.scheduleWithFixedDelay(() -> {
            try {
                File file = new File(context.getNoBackupFilesDir(), "proxy-app-traffic.json");
                JSONArray values;
                // A missing file counts as no records, so the page shows the empty-state message
                // rather than the error text.
                if (file.isFile()) {
                    try (FileInputStream input = new FileInputStream(file)) {
                        values = new JSONArray(read(input));
                    }
                } else values = new JSONArray();
                List<JSONObject> items = new ArrayList<>();
                long upload = 0, download = 0;
                for (int i = 0; i < values.length(); i++) {
                    JSONObject item = values.getJSONObject(i);
                    items.add(item);
                    upload += item.optLong("upload");
                    download += item.optLong("download");
                }
                // Sorts descending by upload plus download, so entries with totals 10 and 30 are
                // shown with the 30 entry first.
                items.sort((a, b) -> Long.compare(b.optLong("upload") + b.optLong("download"), a.optLong("upload") + a.optLong("download")));
                String text = "已代理总流量 " + format(upload + download) + "\n上传 " + format(upload) + " · 下载 " + format(download);
                handler.post(() -> {
                    // Posts queued before detach may still run, so this check stops updates to a
                    // page that is no longer shown.
                    if (!page.isAttachedToWindow()) return;
                    summary.setText(text);
                    list.removeAllViews();
                    if (items.isEmpty()) list.addView(text(context, "暂无记录，统计从安装此版本并重新连接代理后开始", 14));
                    for (JSONObject item : items) {
                        String packageName = item.optString("package");
                        String name;
                        try {
                            // A package that can't be resolved falls back to its raw package name;
                            // the "unknown" entry is then relabelled below.
                            name = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
                        } catch (Exception ignored) {
                            name = packageName;
                        }
                        if (packageName.equals("unknown")) name = "未识别应用";
                        TextView row = text(context, name + "\n" + packageName + "\n" + format(item.optLong("upload") + item.optLong("download")) + "  ↑ " + format(item.optLong("upload")) + "  ↓ " + format(item.optLong("download")), 14);
                        row.setPadding(0, padding / 2, 0, padding / 2);
                        list.addView(row);
                    }
                });
            } catch (Exception ignored) {
                // Replaces only the summary and leaves the list from the previous successful read
                // in place.
                handler.post(() -> { if (page.isAttachedToWindow()) summary.setText("暂时无法读取统计，请重新连接代理后重试"); });
            }
        }, 0, 2, TimeUnit.SECONDS);
        return root;
    }

    private static String read(InputStream input) throws IOException {
        // Reads to end of stream in 8 KiB chunks and decodes the whole content as UTF-8.
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int size; while ((size = input.read(buffer)) != -1) output.write(buffer, 0, size); return output.toString("UTF-8");
    }

    private static TextView text(Context context, String value, float size) { TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(0xFFFFFFFF); return view; }

    private static String format(long bytes) {
        // Values below 1024 print as raw bytes. Otherwise the value is divided by 1024 until it is
        // under 1024 or reaches TiB, so 1536 gives "1.50 KiB" and 1048576 gives "1.00 MiB".
        // Locale.ROOT keeps the decimal point fixed.
        if (bytes < 1024) return bytes + " B"; double number = bytes; String[] units = {"KiB", "MiB", "GiB", "TiB"}; int index = -1; do { number /= 1024; index++; } while (number >= 1024 && index < units.length - 1); return String.format(Locale.ROOT, "%.2f %s", number, units[index]);
    }
}
