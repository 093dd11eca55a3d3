/*
 * Decides, each time check runs, whether to ask for the installed-apps permission, and shows a
 * denial dialog when it is still missing. The first missing check calls request, which sets the
 * static requesting flag, stores "requested" in preferences and opens the system prompt. The
 * activity must pass its permission result to result, which clears the flag and runs check again.
 * That second check either dismisses a shown denial dialog on grant or calls showDenied. The
 * requesting flag is cleared only in result, so until result runs, check returns at once.
 */
package moe.landaro.nb4a.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class AppListPermission {
    private static final String PERMISSION = "com.android.permission.GET_INSTALLED_APPS";
    /**
     * Request code that result matches; results with other codes are ignored.
     */
    private static final int REQUEST = 7195;
    /**
     * Holds the denial dialog for each activity, so a later grant can dismiss it and a repeat
     * check does not stack another. The dialog is held weakly too, since it holds its activity.
     */
    private static final WeakHashMap<Activity, WeakReference<Dialog>> dialogs = new WeakHashMap<>();
    /**
     * Shared by every activity in the process; while it is true, repeated check calls cannot start
     * a second request during the system prompt.
     */
    private static boolean requesting;

    /**
     * Returns true only where a runtime request makes sense: API M or newer, the permission is
     * declared on the device, and its base level is dangerous. Undeclared or lower-level
     * permissions make check do nothing.
     */
    private static boolean supported(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            PermissionInfo info = activity.getPackageManager().getPermissionInfo(PERMISSION, 0);
            // The mask drops flag bits, so a dangerous permission with extra flags still compares
            // equal.
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    public static void check(Activity activity) {
        // A finishing or destroyed activity cannot host the dialog, and a pending request is left
        // to result.
        if (activity.isFinishing() || activity.isDestroyed() || requesting || !supported(activity)) return;
        if (activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            // Removing the entry on grant both releases it and lets a dialog left from an earlier
            // denial be closed.
            WeakReference<Dialog> shown = dialogs.remove(activity);
            Dialog dialog = shown == null ? null : shown.get();
            if (dialog != null) dialog.dismiss();
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("app-list-permission", Context.MODE_PRIVATE);
        // The flag persists across launches, so only the first missing check opens the system
        // prompt; later checks show the dialog, whose button decides whether to ask again.
        if (!preferences.getBoolean("requested", false)) {
            request(activity);
        } else {
            showDenied(activity);
        }
    }

    private static void request(Activity activity) {
        // Set before requestPermissions so any check arriving while the prompt is up returns
        // early.
        requesting = true;
        activity.getSharedPreferences("app-list-permission", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("requested", true)
                .apply();
        activity.requestPermissions(new String[]{PERMISSION}, REQUEST);
    }

    /**
     * Grant results are not read here; check queries the current state itself.
     */
    public static void result(Activity activity, int requestCode) {
        if (requestCode != REQUEST) return;
        requesting = false;
        check(activity);
    }

    private static void showDenied(Activity activity) {
        // A denial dialog still showing for this activity is kept, so repeated checks do not stack
        // dialogs.
        WeakReference<Dialog> shown = dialogs.get(activity);
        Dialog existing = shown == null ? null : shown.get();
        if (existing != null && existing.isShowing()) return;

        Dialog dialog = new Dialog(activity);
        // Registered before it is built so a grant seen by check can dismiss it.
        dialogs.put(activity, new WeakReference<>(dialog));
        // 22 dp in pixels, rounded; at density 2.75 this is 60.5, which rounds to 61.
        int pad = Math.round(22 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText("需要应用列表读取权限");
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(title);

        TextView message = new TextView(activity);
        message.setText("未授予应用列表读取权限无法正常工作");
        message.setTextColor(0xffc2c2cb);
        message.setTextSize(15);
        message.setPadding(0, pad, 0, pad);
        content.addView(message);

        TextView action = new TextView(activity);
        action.setText("重新申请");
        action.setTextColor(Color.WHITE);
        action.setTextSize(15);
        action.setGravity(Gravity.CENTER);
        action.setPadding(pad, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xff303038);
        background.setCornerRadius(pad);
        action.setBackground(background);
        content.addView(action);
        action.setOnClickListener(v -> {
            // After an earlier request, a true result means the system prompt can still appear, so
            // the app asks again. Otherwise it opens this app's settings page, where the user can
            // grant the permission by hand.
            if (activity.shouldShowRequestPermissionRationale(PERMISSION)) {
                // Dismissed first, so the check run by result can show a fresh dialog if the user
                // denies again.
                dialog.dismiss();
                request(activity);
            } else {
                activity.startActivity(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())
                ));
            }
        });

        JJGlassCapsule card = new JJGlassCapsule(activity);
        card.setCornerRadiusDp(22);
        card.setFrostVeil(0.70f);
        card.setFrostVeilColor(Color.TRANSPARENT);
        card.addView(content);
        dialog.setContentView(card);
        // Back and outside taps do not close it; only a grant seen by check or the re-request
        // button dismisses it.
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.22f);
        AppMotion.show(dialog);
        DrawerDialogLayout.apply(dialog.getWindow(), activity);
    }
}
