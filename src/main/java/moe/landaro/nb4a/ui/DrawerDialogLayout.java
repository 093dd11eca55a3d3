/*
 * Sizes and positions a dialog window so it sits centred over the activity's page host view. When
 * that view is unavailable, it falls back to 94% of the screen width.
 */
package moe.landaro.nb4a.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.linjiajia.top.R;

import io.nekohasekai.sagernet.ui.DrawerAppearance;

/** 让对话框宽度与位置对齐页面容器，找不到容器时使用屏幕宽度的 94%。 */
public final class DrawerDialogLayout {

    public static void apply(@Nullable Window window, @NonNull Context context) {
        if (window == null) return;
        DrawerAppearance.settingsWindow(window);
        Context activityContext = context;
        // Unwraps wrapper contexts until an Activity is found. The self-reference check stops an
        // endless loop, and a null base ends it because null is not a ContextWrapper.
        while (activityContext instanceof ContextWrapper && !(activityContext instanceof Activity)) {
            Context base = ((ContextWrapper) activityContext).getBaseContext();
            if (base == activityContext) break;
            activityContext = base;
        }
        // Fallback width, e.g. a 1080px screen gives 1015px. In that case only the width is set,
        // not the position.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.94f);
        if (activityContext instanceof Activity) {
            Activity activity = (Activity) activityContext;
            View page = activity.findViewById(R.id.nav_glass_page_host);
            Rect bounds = new Rect();
            if (page != null && page.isShown() && page.getGlobalVisibleRect(bounds) && bounds.width() > 0) {
                int sideInset = Math.round(16 * context.getResources().getDisplayMetrics().density);
                // The width is the page width minus 16dp on each side, e.g. 1080px at density 3
                // gives 1080 - 96 = 984.
                width = Math.max(1, bounds.width() - sideInset * 2);
                Rect decorVisible = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(decorVisible);
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                // With LEFT gravity, x is an offset from the visible frame's left edge. Centring a
                // 984px window on a page at left 0 that is 1080 wide gives 48 minus that edge.
                params.x = bounds.left + (bounds.width() - width) / 2 - decorVisible.left;
                // With CENTER_VERTICAL gravity, y is measured from the centre, so the difference
                // of the two centres lines the dialog up with the page centre.
                params.y = bounds.centerY() - decorVisible.centerY();
                window.setAttributes(params);
            }
        }
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
