/*
 * Gives views a fixed light palette and switches them back to their own tints when the app is in
 * dark appearance. install attaches a Watcher to an activity's decor view, and the Watcher
 * repaints the content backdrop and walks the whole tree after layout changes, debounced and
 * throttled. For each eligible widget, widget captures the original tints once, on its first light
 * pass, into a State. Later calls apply either the palette or those saved tints, and skip the work
 * when the mode has not changed. Per-view bookkeeping lives in weak maps, so entries go away with
 * their views. JJGlassToolbar views get only a styled brand title, and their descendants are
 * skipped by the tree passes.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import moe.landaro.nb4a.ui.LocalAppearanceSettings;

public final class RosePalette {
    public static final int BACKGROUND = -1;
    public static final int CONTROL = -1;
    public static final int TEXT = -14079185;
    public static final int ACCENT = -4765839;
    public static final int SELECTED = -200459;
    public static final int BORDER = -1250835;

    /**
     * View tag keys: one marks a subtree that walk must skip, the other holds the pending pre-draw
     * listener so it is registered at most once per view.
     */
    private static final int HIDDEN_DRAWER_TAG = 2131365802;
    private static final int PRE_DRAW_TAG = 2131365755;
    private static final WeakHashMap<View, Drawable> backdrops =
        new WeakHashMap<>();
    private static final WeakHashMap<View, Boolean> backdropModes =
        new WeakHashMap<>();
    private static final WeakHashMap<View, Boolean> brandModes =
        new WeakHashMap<>();
    private static final WeakHashMap<View, State> states =
        new WeakHashMap<>();
    private static final WeakHashMap<Activity, Boolean> activities =
        new WeakHashMap<>();
    private static final ColorStateList CONTROL_TINT = createControls(false);
    private static final ColorStateList TRACK_TINT = createControls(true);
    private static final ColorStateList ACCENT_TINT =
        ColorStateList.valueOf(ACCENT);
    private static final ColorStateList WHITE_TINT =
        ColorStateList.valueOf(0xFFFFFFFF);
    /**
     * Caches reflected tint accessors per switch class, so each class pays the lookup once.
     */
    private static final Map<Class<?>, SwitchApi> switchApis =
        new HashMap<>();

    private RosePalette() {}

    /**
     * Four fixed fills chosen by dark mode and selection.
     */
    public static int nodeFill(boolean dark, boolean selected) {
        if (dark) return selected ? -12898247 : -13618889;
        return selected ? SELECTED : -460807;
    }

    /**
     * Only selected nodes get a border colour; unselected nodes get 0 in either mode.
     */
    public static int nodeBorder(boolean dark, boolean selected) {
        if (selected) return dark ? -9679523 : -1522990;
        return 0;
    }

    public static int accent(Context context) {
        return LocalAppearanceSettings.dark(context) ? RosePalette.BACKGROUND : RosePalette.ACCENT;
    }

    public static int capsuleSurface(Context context) {
        return LocalAppearanceSettings.dark(context) ? RosePalette.TEXT : RosePalette.BACKGROUND;
    }

    /**
     * ColorStateList uses the first state set that matches, so disabled wins over checked and
     * selected, and the empty set is the default. The track role changes only the checked and
     * default colours.
     */
    private static ColorStateList createControls(boolean trackRole) {
        return new ColorStateList(new int[][]{
            new int[]{-android.R.attr.state_enabled},
            new int[]{android.R.attr.state_checked},
            new int[]{android.R.attr.state_selected},
            new int[]{}
        }, new int[]{
            -1780773,
            trackRole ? -1058334 : ACCENT,
            ACCENT,
            trackRole ? -1118993 : -5593683
        });
    }

    private static ColorStateList controls(boolean trackRole) {
        return trackRole ? TRACK_TINT : CONTROL_TINT;
    }

    /**
     * Runs at most once per activity, and the weak key lets a destroyed activity be collected. The
     * first pass is scheduled right away instead of waiting for a layout event.
     */
    public static void install(Activity activity) {
        if (activities.containsKey(activity)) return;
        activities.put(activity, true);
        View decor = activity.getWindow().getDecorView();
        Watcher watcher = new Watcher(decor);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
        decor.addOnAttachStateChangeListener(watcher);
        watcher.schedule();
    }

    /**
     * Prepares the view now and once more right before its next draw.
     */
    public static void prepareForDisplay(View view) {
        if (view == null) return;
        prepare(view);
        // A listener is already pending, so only the immediate prepare is needed.
        if (view.getTag(PRE_DRAW_TAG) != null) return;
        ViewTreeObserver.OnPreDrawListener listener =
            new ViewTreeObserver.OnPreDrawListener() {
                // One-shot listener: it unregisters itself and clears the tag before repainting,
                // so a later call can schedule again. Returning true lets the frame draw.
                public boolean onPreDraw() {
                    ViewTreeObserver observer = view.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeOnPreDrawListener(this);
                    }
                    view.setTag(PRE_DRAW_TAG, null);
                    prepare(view);
                    return true;
                }
            };
        view.setTag(PRE_DRAW_TAG, listener);
        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    /**
     * Applies the palette synchronously to the whole view tree.
     */
    public static void prepare(View view) {
        if (view == null) return;
        prepare(view, !LocalAppearanceSettings.dark(view.getContext()), false);
    }

    /**
     * Unlike walk, this pass ignores the hidden-drawer mark. It also flips any saved State mode so
     * that widget reapplies colours instead of skipping a view it believes is already up to date.
     */
    private static void prepare(
        View view,
        boolean lightAppearance,
        boolean inheritedBrand
    ) {
        boolean brand = !inheritedBrand
            && view.getClass().getSimpleName().equals("JJGlassToolbar");
        if (brand) brand(view, lightAppearance);
        if (!brand && !inheritedBrand) {
            State state = states.get(view);
            if (state != null) state.light = !lightAppearance;
            widget(view, lightAppearance);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                prepare(group.getChildAt(index), lightAppearance,
                    brand || inheritedBrand);
            }
        }
    }

    public static void hideDrawerParent(View view) {
        view.setTag(HIDDEN_DRAWER_TAG, Boolean.TRUE);
    }

    public static void revealDrawerParent(View view) {
        // Acts only on views marked by hideDrawerParent; the mark is cleared first so walk visits
        // the subtree again.
        if (!Boolean.TRUE.equals(view.getTag(HIDDEN_DRAWER_TAG))) return;
        view.setTag(HIDDEN_DRAWER_TAG, null);
        prepareForDisplay(view);
    }

    private static final class Watcher
        implements ViewTreeObserver.OnGlobalLayoutListener,
            View.OnAttachStateChangeListener,
            Runnable {
        private final View root;
        private boolean posted;
        private long last;

        Watcher(View root) { this.root = root; }

        public void onGlobalLayout() { schedule(); }

        /**
         * The posted flag folds bursts of layout callbacks into one run 120 ms later.
         */
        void schedule() {
            if (posted) return;
            posted = true;
            root.postDelayed(this, 120L);
        }

        public void run() {
            posted = false;
            if (!root.isAttachedToWindow()) return;
            // When the gate defers the work, posted stays true, so new layout events do not post a
            // second copy while it waits.
            if (DrawerWorkGate.defer(root, this)) {
                posted = true;
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Limits full passes to one per 500 ms. If the last run was at 1000 and now is 1200,
            // the run is reposted 300 ms later. A last value of 0 means no pass has run yet.
            if (last != 0L && now - last < 500L) {
                posted = true;
                root.postDelayed(this, 500L - (now - last));
                return;
            }
            last = now;
            boolean light = !LocalAppearanceSettings.dark(root.getContext());
            backdrop(root.findViewById(android.R.id.content));
            walk(root, light, false);
        }

        public void onViewAttachedToWindow(View view) { schedule(); }

        /**
         * Drops any pending or gated run and clears posted, so reattaching can schedule again.
         */
        public void onViewDetachedFromWindow(View view) {
            root.removeCallbacks(this);
            DrawerWorkGate.cancel(root);
            posted = false;
        }
    }

    /**
     * Holds a widget's tints from before the palette was first applied, plus the mode last applied
     * in light.
     */
    private static class State {
        boolean light;
        ColorStateList button;
        ColorStateList link;
        ColorStateList text;
        ColorStateList image;
        ColorStateList progress;
        ColorStateList indeterminate;
        ColorStateList thumb;
        ColorStateList track;
        int highlight;
    }

    private static final class SwitchApi {
        final Method thumb;
        final Method track;
        final Method setThumb;
        final Method setTrack;
        SwitchApi(Class<?> type) throws ReflectiveOperationException {
            thumb = type.getMethod("getThumbTintList");
            track = type.getMethod("getTrackTintList");
            setThumb = type.getMethod("setThumbTintList", ColorStateList.class);
            setTrack = type.getMethod("setTrackTintList", ColorStateList.class);
        }
    }

    /**
     * Like prepare but used by the Watcher: it skips subtrees marked hidden and does not force
     * reapplication.
     */
    private static void walk(View view, boolean light, boolean inheritedBrand) {
        if (Boolean.TRUE.equals(view.getTag(HIDDEN_DRAWER_TAG))) return;
        boolean brand = !inheritedBrand
            && view.getClass().getSimpleName().equals("JJGlassToolbar");
        if (brand) brand(view, light);
        if (!brand && !inheritedBrand) widget(view, light);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            walk(group.getChildAt(index), light,
                inheritedBrand || brand);
        }
    }

    /**
     * Applies the palette to a single view; views inside the glass toolbar
     * only get the brand title treatment.
     */
    public static void widget(View view) {
        boolean dark = LocalAppearanceSettings.dark(view.getContext());
        boolean light = !dark;
        brand(view, light);
        if (toolbarAction(view)) return;
        State presetState = states.get(view);
        if (presetState != null) presetState.light = dark;
        widget(view, light);
    }

    /**
     * Text views, image buttons, progress bars and any class whose simple name contains Switch
     * qualify. Other views are left alone.
     */
    private static void widget(View view, boolean light) {
        boolean widget = view instanceof TextView
            || view instanceof ImageButton
            || view instanceof ProgressBar
            || view.getClass().getSimpleName().contains("Switch");
        if (!widget) return;
        State state = states.get(view);
        if (state == null) {
            // Original tints are captured only on a light pass. A view first seen in dark mode has
            // nothing to restore and stays untouched until a light pass records it.
            if (!light) return;
            state = new State();
            states.put(view, state);
            if (view instanceof CompoundButton) {
                state.button = ((CompoundButton) view).getButtonTintList();
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                state.link = text.getLinkTextColors();
                state.highlight = text.getHighlightColor();
                // Only plain buttons record their text colour, so only they have their text
                // recoloured later; checkboxes and other compound buttons keep theirs.
                if (view instanceof Button
                    && !(view instanceof CompoundButton)) {
                    state.text = text.getTextColors();
                }
            }
            if (view instanceof ImageButton) {
                state.image = ((ImageButton) view).getImageTintList();
            }
            if (view instanceof ProgressBar) {
                ProgressBar progress = (ProgressBar) view;
                state.progress = progress.getProgressTintList();
                state.indeterminate = progress.getIndeterminateTintList();
            }
            if (view instanceof SeekBar) {
                state.thumb = ((SeekBar) view).getThumbTintList();
            }
            try {
                if (view.getClass().getSimpleName().contains("Switch")) {
                    state.thumb = (ColorStateList) view.getClass()
                        .getMethod("getThumbTintList").invoke(view);
                    state.track = (ColorStateList) view.getClass()
                        .getMethod("getTrackTintList").invoke(view);
                }
            } catch (ReflectiveOperationException ignored) { }
        } else if (state.light == light) {
            return;
        }
        state.light = light;

        if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            // In dark mode the saved tint comes back, except that views UiComponents.owns get
            // white.
            ColorStateList next = light
                ? controls(false)
                : UiComponents.owns(view) ? WHITE_TINT : state.button;
            // Each setter runs only when the value differs, so repeated passes do not reset
            // unchanged tints.
            if (!same(button.getButtonTintList(), next)) {
                button.setButtonTintList(next);
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            ColorStateList link = light ? ACCENT_TINT : state.link;
            if (!same(text.getLinkTextColors(), link)) {
                text.setLinkTextColor(link);
            }
            int highlight = light ? 1087859344 : state.highlight;
            if (text.getHighlightColor() != highlight) {
                text.setHighlightColor(highlight);
            }
            if (state.text != null) {
                ColorStateList textColor = light
                    ? ACCENT_TINT
                    : UiComponents.owns(view) ? WHITE_TINT : state.text;
                if (!same(text.getTextColors(), textColor)) {
                    text.setTextColor(textColor);
                }
            }
        }
        if (view instanceof ImageButton) {
            ImageButton image = (ImageButton) view;
            ColorStateList tint = light ? ACCENT_TINT : state.image;
            if (!same(image.getImageTintList(), tint)) {
                image.setImageTintList(tint);
            }
        }
        if (view instanceof ProgressBar) {
            ProgressBar progress = (ProgressBar) view;
            ColorStateList tint = light ? ACCENT_TINT : state.progress;
            if (!same(progress.getProgressTintList(), tint)) {
                progress.setProgressTintList(tint);
            }
            tint = light ? ACCENT_TINT : state.indeterminate;
            if (!same(progress.getIndeterminateTintList(), tint)) {
                progress.setIndeterminateTintList(tint);
            }
        }
        if (view instanceof SeekBar) {
            SeekBar seek = (SeekBar) view;
            ColorStateList thumb = light ? ACCENT_TINT : state.thumb;
            if (!same(seek.getThumbTintList(), thumb)) {
                seek.setThumbTintList(thumb);
            }
        }
        // Switches are driven by reflection because they are matched by name, not type. A class
        // without these accessors throws, and the switch keeps its current tints.
        try {
            if (view.getClass().getSimpleName().contains("Switch")) {
                SwitchApi api = switchApi(view.getClass());
                ColorStateList thumb = light
                    ? controls(false) : state.thumb;
                ColorStateList track = light
                    ? controls(true) : state.track;
                if (!same((ColorStateList) api.thumb.invoke(view), thumb)) {
                    api.setThumb.invoke(view, thumb);
                }
                if (!same((ColorStateList) api.track.invoke(view),
                    track)) {
                    api.setTrack.invoke(view, track);
                }
            }
        } catch (ReflectiveOperationException ignored) { }
    }

    private static boolean same(ColorStateList left, ColorStateList right) {
        // Equal when both are the same reference, including both null, or when left is non-null
        // and equals right.
        return left == right || left != null && left.equals(right);
    }

    private static SwitchApi switchApi(Class<?> type)
        throws ReflectiveOperationException {
        SwitchApi api = switchApis.get(type);
        if (api == null) {
            api = new SwitchApi(type);
            switchApis.put(type, api);
        }
        return api;
    }

    public static void backdrop(View view) {
        if (view == null) return;
        boolean dark = LocalAppearanceSettings.dark(view.getContext());
        // Skipped only when the mode is unchanged and the view still shows the drawable set here;
        // if other code replaced the background, it is painted again.
        if (Boolean.valueOf(dark).equals(backdropModes.get(view))
            && view.getBackground() == backdrops.get(view)) {
            return;
        }
        Drawable drawable = dark
            ? new ColorDrawable(TEXT)
            : new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{-461062, -65794, -3081});
        view.setBackground(drawable);
        backdrops.put(view, drawable);
        backdropModes.put(view, dark);
        FullScreenBackdrop.sceneChanged(view);
    }

    private static void brand(View view, boolean light) {
        if (!view.getClass().getSimpleName().equals("JJGlassToolbar")) {
            return;
        }
        try {
            Method getTitle =
                view.getClass().getMethod("getTitle");
            CharSequence charTitle = (CharSequence) getTitle.invoke(view);
            if (charTitle == null) return;
            String title = charTitle.toString();
            // Only the plain brand string, with or without its trailing period, is rewritten, so
            // custom titles survive.
            if (!title.equals("JiajiaBox")
                && !title.equals("JiajiaBox.")) {
                return;
            }
            // A Spanned title already set for this mode means the toolbar is up to date.
            if (charTitle instanceof Spanned
                && Boolean.valueOf(light).equals(brandModes.get(view))) {
                return;
            }
            Method setTitle = view.getClass()
                .getMethod("setTitle", CharSequence.class);
            setTitle.invoke(view, brandTitle(light));
            brandModes.put(view, light);
        } catch (ReflectiveOperationException ignored) { }
    }

    public static CharSequence brandTitle(boolean light) {
        SpannableString text =
            new SpannableString("JiajiaBox.");
        // The first nine characters take the mode's text colour, the final period has its own
        // fixed colour, and the whole string is bold.
        text.setSpan(new ForegroundColorSpan(
            light ? TEXT : 0xFFFFFFFF),
            0, 9, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(-2659696),
            9, 10, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD),
            0, 10, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Whether the view is a JJGlassToolbar or sits somewhere inside one.
     */
    private static boolean toolbarAction(View view) {
        View current = view;
        while (current != null) {
            if (current.getClass().getSimpleName().equals("JJGlassToolbar")) {
                return true;
            }
            ViewParent parent = current.getParent();
            // The walk ends at the first parent that is not a View, which is the top of the
            // hierarchy.
            if (!(parent instanceof View)) return false;
            current = (View) parent;
        }
        return false;
    }

}
