/*
 * Builds and shows a dialog that runs a NAT behaviour test through Libcore.stunTest against a
 * server the user can edit. open builds every view in code and places the panel inside a glass
 * capsule. The start button hands the test to a single-thread executor owned by this dialog, and a
 * main-looper Handler posts the result back to the UI. Dismissing the dialog shuts that executor
 * down.
 */
package moe.landaro.nb4a.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.TextView;

import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;

import libcore.Libcore;

/**
 * 「NAT 行为发现」卡片 —— 经内核 {@code Libcore.stunTest} 向 STUN 服务器检测 NAT 行为。
 */
public final class NatDiscoveryCard {
    public static void open(Context context) {
        Dialog dialog = new Dialog(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by density: at density 2.75, 20dp gives pad = 55 px, reused for
        // panel padding, row spacing and, halved, button padding.
        int pad = Math.round(20 * density);
        // 面板:竖排,四周留白。
        android.widget.LinearLayout panel = new android.widget.LinearLayout(context);
        panel.setOrientation(android.widget.LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        // 标题。
        android.widget.TextView title = new android.widget.TextView(context);
        title.setText("NAT 行为发现");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(title);
        // 服务器标签 + 输入框:预填默认,可改。
        android.widget.TextView label = new android.widget.TextView(context);
        label.setText("STUN 服务器");
        label.setTextColor(0xFFB8B8C0);
        label.setPadding(0, pad, 0, 0);
        panel.addView(label);

        android.widget.EditText server = new android.widget.EditText(context);
        server.setText("stun.voipgate.com:3478");
        server.setTextColor(0xFFFFFFFF);
        server.setTextSize(14);
        server.setSingleLine(true);
        panel.addView(server, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // 结果正文:按测试结果变化,可选中复制。
        android.widget.TextView body = new android.widget.TextView(context);
        body.setText("点击开始检测 NAT 行为");
        body.setTextColor(0xFFC2C2CB);
        body.setTextSize(14);
        body.setTextIsSelectable(true);
        body.setPadding(0, pad, 0, pad);

        // 结果区挂进 ScrollView:长结果可滚动。
        android.widget.ScrollView scroll = new android.widget.ScrollView(context);
        scroll.addView(body);
        int scrollHeight = Math.round(230 * density);
        int windowHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.3f);
        // The result area takes the smaller of 230dp and 30% of screen height: density 3 with a
        // 2400 px screen gives min(690, 720) = 690 px, while density 2 with 1280 px gives min(460,
        // 384) = 384 px.
        scrollHeight = Math.min(scrollHeight, windowHeight);
        panel.addView(scroll, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight));

        // 关闭(左)+ 开始/重测(右)。
        android.widget.LinearLayout buttons = new android.widget.LinearLayout(context);
        buttons.setGravity(Gravity.END);
        android.widget.TextView close = button(context, "关闭", pad);
        close.setOnClickListener(v -> dialog.dismiss());
        android.widget.TextView start = button(context, "开始", pad);

        // Each dialog gets its own worker thread so the test never blocks the UI thread, and views
        // are only touched again through this main-looper handler.
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        start.setOnClickListener(view -> {
            String target = server.getText().toString().trim();
            // An empty or whitespace-only entry only marks the field with an error; no test
            // starts.
            if (target.isEmpty()) {
                server.setError("请输入 STUN 服务器");
                return;
            }
            // Start and the server field stay disabled until the result is posted, so a second tap
            // cannot queue another test while one runs.
            start.setEnabled(false);
            start.setAlpha(0.5f);
            server.setEnabled(false);
            body.setText("正在检测，请稍候…");
            executor.execute(() -> {
                String result;
                try {
                    libcore.StunResult stunResult = Libcore.stunTest(target);
                    // A null result is turned into an exception so it ends in the same failure
                    // text as any thrown error.
                    if (stunResult == null) throw new IllegalStateException("内核未返回检测结果");
                    // A successful result is shown as returned; an unsuccessful one gets the
                    // failure prefix before its text.
                    result = (stunResult.getSuccess() ? "" : "检测失败：\n") + stunResult.getText();
                } catch (Exception exception) {
                    // Falls back to toString when the exception has no message, so at least the
                    // exception class is shown.
                    String detail = exception.getMessage() == null ? exception.toString() : exception.getMessage();
                    result = "检测失败：\n" + detail;
                }
                // result is assigned in both try and catch, so Java does not treat it as
                // effectively final; the lambda captures this copy instead.
                String shown = result;
                main.post(() -> {
                    // shutdownNow on dismiss does not guarantee that a running stunTest stops, so
                    // a result arriving after the dialog closed is dropped here.
                    if (!dialog.isShowing()) return;
                    body.setText(shown);
                    server.setEnabled(true);
                    start.setEnabled(true);
                    start.setAlpha(1f);
                    start.setText("重新检测");
                });
            });
        });

        buttons.addView(close);
        buttons.addView(start);
        panel.addView(buttons);

        // 面板包进玻璃胶囊:22dp 圆角 + 磨砂层。
        JJGlassCapsule capsule = new JJGlassCapsule(context);
        capsule.setCornerRadiusDp(22f);
        capsule.setFrostVeil(0.7f);
        capsule.setFrostVeilColor(Color.TRANSPARENT);
        capsule.addView(panel);
        dialog.setContentView(capsule);
        // A transparent window background lets the capsule's rounded corners show; the screen
        // behind is dimmed by 0.22.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.22f);
        DrawerDialogLayout.apply(dialog.getWindow(), context);
        // 关闭弹窗时停掉检测线程,免泄漏。
        dialog.setOnDismissListener(d -> executor.shutdownNow());
        AppMotion.show(dialog);
    }

    private static TextView button(Context context, String text, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(0xFFFFFFFF);
        int p = pad / 2;
        view.setPadding(p, p, p, p);
        return view;
    }
}
