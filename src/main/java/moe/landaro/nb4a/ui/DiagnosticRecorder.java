/*
 * Adds a diagnostic-log entry to a layout and opens a dialog whose buttons start, stop and share a
 * recording kept in the app cache directory. Recording state is an empty marker file, so the
 * status line survives the dialog being closed and reopened, while the log itself is a separate
 * text file. Starting truncates the log, writes a header and appends a snapshot of each network
 * the ConnectivityManager reports. Stopping appends a second snapshot before removing the marker.
 * Sharing hands the log to other apps through a FileProvider URI.
 */
package moe.landaro.nb4a.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.DrawerAppearance;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;
import io.nekohasekai.sagernet.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/** 为诊断日志提供录制开关，并可分享录制结果。 */
public final class DiagnosticRecorder {

    /** 将诊断入口插入到布局最后一个子项之前。 */
    public static void addMenu(@NonNull Context context, @NonNull LinearLayout root) {
        // The context must be a MainActivity; any other context fails this cast with
        // ClassCastException.
        FrameLayout pill = ((MainActivity) context).makeDarkPill();
        TextView label = button(context, "诊断日志");
        pill.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                Math.round(46 * context.getResources().getDisplayMetrics().density));
        params.bottomMargin = Math.round(6 * context.getResources().getDisplayMetrics().density);
        // Index childCount - 1 places the entry just above the current last child, e.g. with three
        // children it goes to index 2. Math.max keeps the index at 0 for an empty layout.
        root.addView(pill, Math.max(0, root.getChildCount() - 1), params);
        pill.setOnClickListener(v -> open(context));
    }

    private static TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15f);
        button.setGravity(android.view.Gravity.CENTER);
        int padding = Math.round(14 * context.getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    private static void open(@NonNull Context context) {
        Dialog dialog = new Dialog(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        String[] names = {"开始录制", "结束录制", "分享日志", "关闭"};
        // The initial status comes from the marker file alone, so a recording started in an
        // earlier dialog still shows as running.
        TextView status = button(context, new File(context.getCacheDir(), "diagnostic-recording").exists() ? "正在录制" : "诊断日志");
        content.addView(status);
        TextView hint = button(context, "开始录制后重新连接代理，打开出现分流异常的软件，并运行节点测速。结束后分享日志。纯 IPv4 与双栈请分别录制并保存。");
        content.addView(hint);
        // Each handler dispatches on the captured label text. Renaming an entry in names without
        // changing the matching equals check sends it to the final else, which only dismisses.
        for (String name : names) {
            TextView button = button(context, name);
            content.addView(button);
            button.setOnClickListener(click -> {
                try {
                    File marker = new File(context.getCacheDir(), "diagnostic-recording");
                    File log = new File(context.getCacheDir(), "diagnostic.log");
                    if (name.equals("开始录制")) {
                        // Opening without append mode truncates any earlier log, so each recording
                        // starts from a fresh header line.
                        try (FileOutputStream output = new FileOutputStream(log)) {
                            output.write(("Diagnostic recording started " + new java.util.Date() + "\n").getBytes("UTF-8"));
                        }
                        // An existing marker is reused. A false result from createNewFile while
                        // the marker is absent means it could not be made, and that aborts the
                        // start.
                        if (!marker.exists() && !marker.createNewFile()) {
                            throw new IOException("无法开始录制");
                        }
                        recordNetwork(context, "start");
                        status.setText("正在录制，请重新连接代理");
                    } else if (name.equals("结束录制")) {
                        // The stop snapshot is appended before the marker is removed. It is
                        // written even if no recording was started, which creates the log when
                        // absent.
                        recordNetwork(context, "stop");
                        if (marker.exists() && !marker.delete()) {
                            throw new IOException("无法结束录制");
                        }
                        status.setText("录制已结束，可分享日志");
                    } else if (name.equals("分享日志")) {
                        // Sharing needs only the log file, not a finished recording, so a log
                        // shared mid-recording lacks the stop snapshot.
                        if (!log.isFile()) {
                            throw new IOException("请先开始录制并复现问题");
                        }
                        // The log is exposed as a content URI with a read grant rather than a file
                        // path, because receiving apps cannot read this app's cache directory
                        // directly.
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                        context, "com.example.proxy.cache", log))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(send, "分享诊断日志"));
                    } else {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    // Every failure, including the IOExceptions thrown above, is reported as a
                    // toast with its message and leaves the dialog open.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
        JJGlassCapsule surface = new JJGlassCapsule(context);
        surface.setCornerRadiusDp(22);
        surface.setFrostVeil(0.7f);
        surface.setFrostVeilColor(0);
        surface.addView(content);
        DrawerAppearance.pill(surface);
        dialog.setContentView(surface);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        AppMotion.show(dialog);
        DrawerDialogLayout.apply(dialog.getWindow(), context);
    }

    /**
     * Builds one text block headed by the state tag and appends it to the log. Networks without
     * LinkProperties get only the capabilities line.
     */
    private static void recordNetwork(Context context, String state) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        StringBuilder line = new StringBuilder("\n[NetworkDiag] ").append(state).append("\n");
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            line.append("network=").append(network)
                    .append(" capabilities=").append(capabilities).append("\n");
            if (properties != null) {
                line.append("addresses=").append(properties.getLinkAddresses())
                        .append(" routes=").append(properties.getRoutes())
                        .append(" dns=").append(properties.getDnsServers()).append("\n");
            }
        }
        File log = new File(context.getCacheDir(), "diagnostic.log");
        // Append mode keeps the header and any earlier snapshot.
        try (FileOutputStream output = new FileOutputStream(log, true)) {
            output.write(line.toString().getBytes("UTF-8"));
        }
    }
}
