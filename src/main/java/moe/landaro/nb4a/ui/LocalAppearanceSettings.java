/*
 * Styles parts of the app's UI by hand and runs a local light/dark switch. Snackbars, settings
 * entries and toolbars are reached through reflection, and failures are logged or rethrown. The
 * dark flag lives in a private SharedPreferences file. home and row record views in static weak
 * maps, and the switch built by addMenu walks those maps to restyle everything at once. The switch
 * snapshots the window before the change, then plays a sweeping reveal over the restyled window.
 * The weak maps also keep original backgrounds, text colours and the last applied row state, so
 * light mode can restore them and unchanged rows are skipped.
 */
package moe.landaro.nb4a.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linjiajia.top.R;

import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.DrawerAppearance;
import io.nekohasekai.sagernet.ui.MainActivity;
import io.nekohasekai.sagernet.ui.RosePalette;
import io.nekohasekai.sagernet.ui.TrafficDashboardView;
import io.nekohasekai.sagernet.ui.UiComponents;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.WeakHashMap;

/**
 * All members are static; per-view state sits in weak-keyed maps, so an entry lasts only as long
 * as its view is otherwise reachable.
 */
public final class LocalAppearanceSettings {

    /**
     * Takes the snackbar as a plain Object and calls getView and setAnchorView reflectively. Any
     * failure is logged, and any styling applied before it stays in place.
     */
    public static void snackbar(Object snack) {
        try {
            View view = (View) snack.getClass().getMethod("getView").invoke(snack);
            float scale = view.getResources().getDisplayMetrics().density;
            GradientDrawable drawable = rounded(view, 0xff292a30, 22f);
            drawable.setStroke(Math.max(1, Math.round(scale)), 0xff454750);
            view.setBackgroundTintList(null);
            view.setBackground(drawable);
            view.setElevation(6f * scale);
            // The anchor is looked up by resource name at runtime. It is used only when found and
            // isShown, which requires it and its ancestors to be visible and attached.
            View anchor = view.getRootView().findViewById(view.getResources().getIdentifier(
                    "jj_capsule", "id", view.getContext().getPackageName()));
            boolean anchored = anchor != null && anchor.isShown();
            if (anchored) {
                snack.getClass().getMethod("setAnchorView", View.class).invoke(snack, anchor);
            }
            ViewGroup.LayoutParams raw = view.getLayoutParams();
            if (raw instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams parameters = (ViewGroup.MarginLayoutParams) raw;
                // At density 2 the side margins become 40px. The bottom margin becomes at least
                // 24px when anchored or 192px when not, and a larger existing margin is kept.
                parameters.leftMargin = Math.round(20f * scale);
                parameters.rightMargin = Math.round(20f * scale);
                // Keep the snackbar clear of the bottom capsule when it is not anchored to it.
                parameters.bottomMargin = Math.max(parameters.bottomMargin, Math.round((anchored ? 12 : 96) * scale));
                view.setLayoutParams(parameters);
            }
            // Recurses through the whole snackbar tree, so the message and the action text both
            // get the same colour and size.
            tintSnackbar(view);
        } catch (Exception error) {
            Log.e("LocalAppearanceSettings", "Cannot style snackbar", error);
        }
    }

    /**
     * Depth-first walk: a TextView is styled, and a ViewGroup passes the call to each child in
     * index order.
     */
    private static void tintSnackbar(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(0xfff0f0f3);
            text.setTextSize(14f);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintSnackbar(group.getChildAt(i));
            }
        }
    }

    /**
     * Fetches the singleton through its static INSTANCE field, then calls getConfigurationStore on
     * it. Missing classes or members throw, and each caller decides what that means.
     */
    private static Object store() throws Exception {
        Class<?> ds = Class.forName("io.nekohasekai.sagernet.database.DataStore");
        return ds.getMethod("getConfigurationStore").invoke(ds.getField("INSTANCE").get(null));
    }

    /**
     * Unset keys read as true, and any reflective failure also returns true, so a missing store
     * reads as enabled. A null result fails on unboxing inside the try and likewise yields true.
     */
    public static boolean enabled(String key) {
        try {
            Object configuration = store();
            return (Boolean) configuration.getClass()
                    .getMethod("getBoolean", String.class, boolean.class)
                    .invoke(configuration, key, true);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Unlike the other entry points, a failure here is rethrown as IllegalStateException instead
     * of being logged.
     */
    public static void addPreferences(Object fragment) {
        try {
            Context context = (Context) fragment.getClass().getMethod("requireContext").invoke(fragment);
            Object screen = fragment.getClass().getMethod("getPreferenceScreen").invoke(fragment);
            Class<?> preference = Class.forName("androidx.preference.Preference");
            Class<?> group = Class.forName("androidx.preference.PreferenceGroup");
            Object page = screen;
            // Only direct children of the screen are checked. The first group that holds a
            // preference keyed bypassLan becomes the target page, otherwise the screen itself is
            // used.
            int count = (int) group.getMethod("getPreferenceCount").invoke(screen);
            for (int i = 0; i < count; i++) {
                Object child = group.getMethod("getPreference", int.class).invoke(screen, i);
                if (group.isInstance(child)
                        && group.getMethod("findPreference", CharSequence.class).invoke(child, "bypassLan") != null) {
                    page = child;
                    break;
                }
            }
            String[] keys = {
                    "chinaDomainBypass",
                    "chinaIpBypass"
            };
            String[] labels = {
                    "中国域名直连",
                    "中国 IP 直连（IPv4 / IPv6）"
            };
            // keys and labels are parallel arrays. The existence check searches the whole screen,
            // so a second call adds no duplicates even though new toggles go onto page.
            for (int index = 0; index < keys.length; index++) {
                if (group.getMethod("findPreference", CharSequence.class).invoke(screen, keys[index]) != null) {
                    continue;
                }
                Object toggle = Class.forName("androidx.preference.SwitchPreference")
                        .getConstructor(Context.class).newInstance(context);
                preference.getMethod("setKey", String.class).invoke(toggle, keys[index]);
                preference.getMethod("setTitle", CharSequence.class).invoke(toggle, labels[index]);
                preference.getMethod("setSummary", CharSequence.class)
                        .invoke(toggle, "使用本地规则；修改后重新连接生效");
                // A default of true matches the fallback in enabled, so an unset key reads the
                // same in both places.
                preference.getMethod("setDefaultValue", Object.class).invoke(toggle, true);
                group.getMethod("addPreference", preference).invoke(page, toggle);
            }
            // Integer.MAX_VALUE sorts this entry after its ordered siblings. It is not persistent,
            // so tapping it stores no value.
            if (group.getMethod("findPreference", CharSequence.class).invoke(screen, "diagnosticLog") == null) {
                Object diagnosticLog = preference.getConstructor(Context.class).newInstance(context);
                preference.getMethod("setKey", String.class).invoke(diagnosticLog, "diagnosticLog");
                preference.getMethod("setTitle", CharSequence.class).invoke(diagnosticLog, "诊断日志");
                preference.getMethod("setSummary", CharSequence.class).invoke(diagnosticLog, "录制和分享运行日志");
                preference.getMethod("setOrder", int.class).invoke(diagnosticLog, Integer.MAX_VALUE);
                preference.getMethod("setPersistent", boolean.class).invoke(diagnosticLog, false);
                Class<?> clickListener = Class.forName("androidx.preference.Preference$OnPreferenceClickListener");
                // The listener interface is only known reflectively, so a dynamic proxy implements
                // it. onPreferenceClick looks up DiagnosticRecorder.open on each tap and returns
                // true to report the click as handled. hashCode and equals use identity, and any
                // other call, such as toString, returns a fixed string.
                Object listener = Proxy.newProxyInstance(clickListener.getClassLoader(), new Class[]{clickListener},
                        (proxy, method, args) -> {
                            if ("onPreferenceClick".equals(method.getName())) {
                                Method open = Class.forName("moe.landaro.nb4a.ui.DiagnosticRecorder")
                                        .getDeclaredMethod("open", Context.class);
                                open.setAccessible(true);
                                open.invoke(null, context);
                                return true;
                            }
                            if ("hashCode".equals(method.getName())) {
                                return System.identityHashCode(proxy);
                            }
                            if ("equals".equals(method.getName())) {
                                return proxy == args[0];
                            }
                            return "DiagnosticLogClickListener";
                        });
                preference.getMethod("setOnPreferenceClickListener", clickListener).invoke(diagnosticLog, listener);
                group.getMethod("addPreference", preference).invoke(screen, diagnosticLog);
            }

        } catch (Exception error) {
            throw new IllegalStateException("Cannot add local routing settings", error);
        }
    }

    /**
     * Holds the background each view had when first restyled; light mode puts it back. Shared by
     * home views and nav buttons.
     */
    private static final WeakHashMap<View, Drawable> backgrounds = new WeakHashMap<>();
    /**
     * Original text colour lists, captured the first time a labelled TextView is tinted.
     */
    private static final WeakHashMap<TextView, ColorStateList> colors = new WeakHashMap<>();
    /**
     * Used as a weak set of registered home views; the switch reapplies styling to each.
     */
    private static final WeakHashMap<View, Boolean> homes = new WeakHashMap<>();
    /**
     * Selection state last passed to row for each row view; tint reads it to choose colours.
     */
    private static final WeakHashMap<View, Boolean> selectedRows = new WeakHashMap<>();
    /**
     * rowModes, appliedSelections and rowBackgrounds record what tint last drew on a row. A row
     * whose mode, selection and background object all still match is skipped.
     */
    private static final WeakHashMap<View, Boolean> rowModes = new WeakHashMap<>();
    private static final WeakHashMap<View, Drawable> rowBackgrounds = new WeakHashMap<>();
    private static final WeakHashMap<View, Boolean> appliedSelections = new WeakHashMap<>();
    /**
     * Non-null while a sweep runs. The switch ignores taps until onAnimationEnd clears it, so
     * transitions never overlap.
     */
    private static ValueAnimator transition;

    private static SharedPreferences appearance(Context context) {
        return context.getSharedPreferences("localAppearance", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to false, so the app starts in light mode until the switch is used.
     */
    public static boolean dark(Context context) {
        return appearance(context).getBoolean("dark", false);
    }

    /**
     * Sets only the navigation bar; the status-bar flag is handled in apply. Clearing the light
     * flag gives light icons on the dark bar, and setting it gives dark icons on the light bar.
     * From Android Q the system's contrast enforcement is turned off for this bar.
     */
    public static void applySystemBars(Activity activity) {
        try {
            boolean dark = dark(activity);
            Window window = activity.getWindow();
            window.setNavigationBarColor(dark ? 0xff18191c : 0xffffffff);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
            }
            View root = window.getDecorView();
            int visibility = root.getSystemUiVisibility();
            root.setSystemUiVisibility(dark
                    ? visibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : visibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } catch (Exception error) {
            Log.e("LocalAppearanceSettings", "Cannot apply navigation bar appearance", error);
        }
    }

    /**
     * The context must be a MainActivity, or the cast throws. The pill is inserted before the last
     * child, clamped to index 0 for an empty layout, and its label names the mode a tap will
     * switch to.
     */
    public static void addMenu(Context context, LinearLayout content) {
        TextView appearanceLabel = new TextView(context);
        appearanceLabel.setText(dark(context) ? "切换亮色模式" : "切换暗色模式");
        appearanceLabel.setTextColor(0xfff0f0f3);
        appearanceLabel.setTextSize(15f);
        appearanceLabel.setTypeface(Typeface.DEFAULT_BOLD);
        appearanceLabel.setGravity(Gravity.CENTER);
        FrameLayout toggle = ((MainActivity) context).makeDarkPill();
        toggle.setFocusable(true);
        toggle.addView(appearanceLabel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        float scale = context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(46 * scale));
        params.bottomMargin = Math.round(6 * scale);
        content.addView(toggle, Math.max(0, content.getChildCount() - 1), params);
        // Order matters here. The decor view is drawn into a bitmap before anything changes, so it
        // holds the old look. Next the new mode is saved, and bars, homes, rows, the whole decor
        // tree, dashboards and drawers are restyled. Finally the old snapshot is laid on top and
        // swept away. A 1080x2400 window needs about 10.4 MB for the ARGB_8888 bitmap. With a
        // zero-sized root no snapshot is taken and the change is instant.
        toggle.setOnClickListener(ignored -> {
            if (transition != null) {
                return;
            }
            boolean nextDark = !dark(context);
            Activity activity = (Activity) context;
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            Bitmap snapshot = root.getWidth() > 0 && root.getHeight() > 0
                    ? Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)
                    : null;
            if (snapshot != null) {
                root.draw(new Canvas(snapshot));
            }
            appearance(context).edit().putBoolean("dark", nextDark).apply();
            applySystemBars(activity);
            appearanceLabel.setText(nextDark ? "切换亮色模式" : "切换暗色模式");
            // The map keys are copied into arrays first, so each loop works over a fixed set of
            // views.
            for (View home : homes.keySet().toArray(new View[0])) {
                apply(home, nextDark);
            }
            for (View row : selectedRows.keySet().toArray(new View[0])) {
                tint(row, nextDark);
            }
            tint(root, nextDark);
            TrafficDashboardView.refreshHomeTheme();
            DrawerAppearance.refreshAll();
            if (snapshot != null) {
                animate(root, snapshot, nextDark);
            }
        });
    }

    /**
     * The capsule's bottom margin at registration is stored in a view tag. Each recalculation adds
     * the inset to that base instead of to the current margin. For example, a 36px base and a 48px
     * inset give 84px every time, not a growing value. The fallback of 18dp applies only if the
     * tag no longer holds an Integer.
     */
    public static void home(View home) {
        homes.put(home, true);
        View capsule = home.findViewById(R.id.jj_capsule);
        if (capsule != null) {
            capsule.setTag(R.id.nav_glass_overlay,
                    capsule.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                            ? ((ViewGroup.MarginLayoutParams) capsule.getLayoutParams()).bottomMargin
                            : 0);
            Runnable raiseCapsule = () -> {
                WindowInsets insets = home.getRootWindowInsets();
                // On Android R and later only the navigation-bar inset is used; older versions
                // read the system window bottom inset. The value is 0 before insets are available.
                int inset = insets == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom
                        : insets.getSystemWindowInsetBottom();
                ViewGroup.LayoutParams raw = capsule.getLayoutParams();
                if (raw instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams parameters = (ViewGroup.MarginLayoutParams) raw;
                    Object base = capsule.getTag(R.id.nav_glass_overlay);
                    parameters.bottomMargin = inset + (base instanceof Integer ? (Integer) base
                            : Math.round(18 * home.getResources().getDisplayMetrics().density));
                    capsule.setLayoutParams(parameters);
                }
            };
            // Recalculates on each inset dispatch and on each bounds change, and once after the
            // next layout pass through post. The insets are returned unchanged.
            home.setOnApplyWindowInsetsListener((ignored, insets) -> {
                raiseCapsule.run();
                return insets;
            });
            home.addOnLayoutChangeListener((ignored, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    raiseCapsule.run();
                }
            });
            home.post(raiseCapsule);
        }
        // Restyles whenever the home view's bounds change, and once after posting. Each run reads
        // the current mode, so a switch made meanwhile is honoured.
        home.addOnLayoutChangeListener((ignored, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                apply(home, dark(home.getContext()));
            }
        });
        home.post(() -> apply(home, dark(home.getContext())));
    }

    /**
     * Every call sets a 78dp minimum height. The attach listener is added only the first time a
     * view is seen, so a rebound row just updates its selection. Reattaching retints with the
     * current mode, which may have changed while the row was detached.
     */
    public static void row(View item, boolean selected) {
        float scale = item.getResources().getDisplayMetrics().density;
        item.setMinimumHeight(Math.round(78 * scale));
        if (!selectedRows.containsKey(item)) {
            item.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View changedView) {
                    tint(changedView, dark(changedView.getContext()));
                }

                @Override
                public void onViewDetachedFromWindow(View changedView) {
                }
            });
        }
        selectedRows.put(item, selected);
        tint(item, dark(item.getContext()));
    }

    /**
     * The overlay draws the old snapshot into an offscreen layer, then erases part of it with a
     * DST_OUT gradient; progress is read from a view tag. The band is 20% of the width. Take width
     * 1000 and progress 0.5: band is 200 and position is 400. Going dark, everything left of 400
     * is erased, with a fade up to 600. Going light, start is 400 but the gradient is reversed, so
     * everything right of 600 is erased. The new look is therefore revealed left to right when
     * going dark and right to left when going light. At progress 0 nothing is erased, and at 1
     * everything is.
     */
    private static void animate(ViewGroup root, Bitmap snapshot, boolean nextDark) {
        View overlay = new View(root.getContext()) {
            private final Paint mask = new Paint();

            {
                mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // The separate layer confines DST_OUT to the snapshot pixels, so the live window
                // beneath shows through the erased area.
                int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
                canvas.drawBitmap(snapshot, 0, 0, null);
                float band = getWidth() * 0.2f;
                float progress = (Float) getTag(R.id.nav_glass_page_host);
                float position = progress * (getWidth() + band) - band;
                float start = nextDark ? position : getWidth() - position - band;
                mask.setShader(new LinearGradient(start, 0, start + band, 0,
                        nextDark ? 0xff000000 : 0x00000000,
                        nextDark ? 0x00000000 : 0xff000000,
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, getWidth(), getHeight(), mask);
                canvas.restoreToCount(layer);
            }
        };
        overlay.setTag(R.id.nav_glass_page_host, 0f);
        // Clickable, so the overlay takes touches while the old image is still shown.
        overlay.setClickable(true);
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        transition = ValueAnimator.ofFloat(0f, 1f);
        transition.setDuration(347);
        AppMotion.interpolate(transition, new AccelerateDecelerateInterpolator());
        transition.addUpdateListener(animation -> {
            overlay.setTag(R.id.nav_glass_page_host, animation.getAnimatedValue());
            overlay.invalidate();
        });
        // At the end the overlay is removed, the bitmap freed, and transition cleared so the
        // switch accepts taps again.
        transition.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                root.removeView(overlay);
                snapshot.recycle();
                transition = null;
            }
        });
        AppMotion.prepare(transition);
        transition.start();
    }

    /**
     * The background present the first time a home view is seen is what light mode restores. After
     * the colours, menus across the whole decor view are tinted and the light status-bar flag is
     * cleared or set to match.
     */
    private static void apply(View home, boolean dark) {
        if (!backgrounds.containsKey(home)) {
            backgrounds.put(home, home.getBackground());
        }
        home.setBackground(dark ? new ColorDrawable(0xff18191c) : backgrounds.get(home));
        if (!dark) {
            RosePalette.backdrop(home);
        }
        tint(home, dark);
        Context context = home.getContext();
        if (context instanceof Activity) {
            View root = ((Activity) context).getWindow().getDecorView();
            tintMenu(root, dark);
            int visibility = root.getSystemUiVisibility();
            root.setSystemUiVisibility(dark
                    ? visibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * The radius is given in dp; for example, 22dp at density 3 becomes 66px.
     */
    private static GradientDrawable rounded(View view, int color, float dp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp * view.getResources().getDisplayMetrics().density);
        return drawable;
    }

    /**
     * Views without an id resource make getResourceEntryName throw, leaving the name empty so no
     * name case matches. An ImageButton whose direct parent's class is named JJGlassToolbar loses
     * its background in both modes. jj_nav_button gets an oval fill in dark mode and its captured
     * background back in light mode, with an icon filter set either way.
     */
    private static void tintMenu(View view, boolean dark) {
        String name = "";
        try {
            name = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ignored) {
        }
        boolean glassToolbarChrome = view instanceof ImageButton
                && view.getParent() instanceof View
                && ((View) view.getParent()).getClass().getSimpleName().equals("JJGlassToolbar");
        if (glassToolbarChrome) {
            view.setBackground(null);
        }
        if ("jj_nav_button".equals(name)) {
            if (!backgrounds.containsKey(view)) {
                backgrounds.put(view, view.getBackground());
            }
            if (dark) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                drawable.setColor(0xff292a30);
                view.setBackground(drawable);
            } else {
                view.setBackground(backgrounds.get(view));
            }
            if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(dark ? 0xfff0f0f3 : 0xff141416);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintMenu(group.getChildAt(i), dark);
            }
        }
    }

    /**
     * Each menu icon is mutated before tinting, so drawables sharing the same constant state are
     * not recoloured. A failure to read the menu is logged and tintActions still runs over the
     * toolbar tree.
     */
    public static void toolbarIcons(View toolbar) {
        int color = dark(toolbar.getContext()) ? 0xffffffff : 0xff141416;
        try {
            Menu menu = (Menu) toolbar.getClass().getMethod("getMenu").invoke(toolbar);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon = icon.mutate();
                    icon.setTint(color);
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        } catch (Exception error) {
            Log.e("LocalAppearanceSettings", "Cannot tint toolbar menu", error);
        }
        tintActions(toolbar, color);
    }

    /**
     * Recolours every TextView in the tree together with its relative compound drawables, each
     * mutated first.
     */
    private static void tintActions(View view, int color) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextColor(color);
            Drawable[] drawables = text.getCompoundDrawablesRelative();
            for (Drawable drawable : drawables) {
                if (drawable != null) {
                    drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintActions(group.getChildAt(i), color);
            }
        }
    }

    /**
     * RosePalette.widget runs on every view visited. Dashboard views and views owned by
     * UiComponents refresh themselves, and their children are not walked.
     */
    private static void tint(View view, boolean dark) {
        RosePalette.widget(view);
        if (view instanceof TrafficDashboardView) {
            ((TrafficDashboardView) view).refreshAppearance();
            return;
        }
        if (UiComponents.owns(view)) {
            UiComponents.refresh(view);
            return;
        }
        String name = "";
        try {
            name = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception ignored) {
        }
        if ("item_jj_root".equals(name)) {
            boolean selected = Boolean.TRUE.equals(selectedRows.get(view));
            // The identity check on the background also catches another component replacing it. A
            // row rebound with a new selection fails the second test and is redrawn.
            if (Boolean.valueOf(dark).equals(rowModes.get(view))
                    && Boolean.valueOf(selected).equals(appliedSelections.get(view))
                    && view.getBackground() == rowBackgrounds.get(view)) {
                return;
            }
            GradientDrawable drawable = rounded(view, RosePalette.nodeFill(dark, selected), 18f);
            // The stroke is one dp rounded to whole pixels, so density 2.75 gives 3px.
            drawable.setStroke(Math.round(view.getResources().getDisplayMetrics().density),
                    RosePalette.nodeBorder(dark, selected));
            view.setBackground(drawable);
            rowModes.put(view, dark);
            appliedSelections.put(view, selected);
            rowBackgrounds.put(view, view.getBackground());
        }
        if ("item_jj_emblem".equals(name)) {
            view.setBackground(rounded(view, dark ? 0xff34353b : 0xff85868e, 14f));
        }
        if (view instanceof TextView && ("item_jj_name".equals(name) || "jj_state_title".equals(name)
                || "item_jj_subtitle".equals(name) || "jj_state_hint".equals(name))) {
            TextView text = (TextView) view;
            if (!colors.containsKey(text)) {
                colors.put(text, text.getTextColors());
            }
            if (dark) {
                // item_jj_subtitle also ends with title, so in dark mode only jj_state_hint gets
                // the second colour.
                text.setTextColor(name.endsWith("name") || name.endsWith("title")
                        ? 0xfff0f0f3 : 0xffb2b2bd);
            } else {
                text.setTextColor(colors.get(text));
            }
        }
        if ("toolbar".equals(name)) {
            try {
                // Calls setForceLightContent(false) when the toolbar class has that method;
                // otherwise the exception is ignored.
                view.getClass().getMethod("setForceLightContent", boolean.class).invoke(view, false);
            } catch (Exception ignored) {
            }
        }
        // Rows and text views fall through to here, so their children are tinted too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tint(group.getChildAt(i), dark);
            }
        }
    }
}
