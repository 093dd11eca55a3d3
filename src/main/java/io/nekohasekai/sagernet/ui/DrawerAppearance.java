/*
 * Applies a matte, theme-driven look to drawer panels, pill-shaped controls, preference rows,
 * settings pages and dialog windows. Public entry points record each view by role in weak-keyed
 * maps and then call refresh. refresh walks the view's subtree, recolors text, hints and image
 * tints from one Palette, and gives pill views a cached, bordered, rounded Surface background.
 * refreshAll first calls the other appearance helpers, then replays every recorded page, pill and
 * panel. Because the keys are weak, an entry disappears once its view is garbage-collected, so
 * there is no unregister call.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class DrawerAppearance {
    /**
     * Capsule panels registered by install or registerControls, which refreshAll refreshes again.
     * In all of these maps only the key's presence matters; the Boolean value is never read.
     */
    private static final WeakHashMap<View, Boolean> panels = new WeakHashMap<>();
    /**
     * Views that get a bordered treatment in refresh: capsules get a 1dp border, and all other
     * views get a Surface background.
     */
    private static final WeakHashMap<View, Boolean> pills = new WeakHashMap<>();
    /**
     * Roots given to settingsPage. refreshAll calls settingsPage again on each one, so the matte
     * color is re-read from the current theme.
     */
    private static final WeakHashMap<View, Boolean> pages = new WeakHashMap<>();
    /**
     * One Surface per pill view, updated in place on later refreshes, so replaceBackground sees
     * the same instance and skips the swap.
     */
    private static final WeakHashMap<View, Surface> surfaces = new WeakHashMap<>();
    /**
     * Views whose whole subtree refresh and registerControls skip.
     */
    private static final WeakHashMap<View, Boolean> managedLists = new WeakHashMap<>();

    /**
     * The capsule is switched to an opaque veil with no live backdrop before its first refresh.
     */
    public static void install(View panel) {
        panels.put(panel, Boolean.TRUE);
        if (panel instanceof JJGlassCapsule) {
            JJGlassCapsule capsule = (JJGlassCapsule) panel;
            capsule.disableLiveBackdrop();
            capsule.setOpaqueVeil(true);
        }
        refresh(panel);
    }

    /**
     * Refreshes once now and once more when the posted runnable runs on the view's UI thread.
     */
    public static void pill(View control) {
        pills.put(control, Boolean.TRUE);
        refresh(control);
        control.post(() -> refresh(control));
    }

    public static boolean isManagedList(View view) {
        return managedLists.containsKey(view);
    }

    public static void managedList(View list) {
        managedLists.put(list, Boolean.TRUE);
    }

    /**
     * Same registration as pill, but without the posted second refresh.
     */
    public static void choiceRow(View row) {
        pills.put(row, Boolean.TRUE);
        refresh(row);
    }

    /**
     * The label is not registered, so refreshAll will not revisit it; only the current colors are
     * applied.
     */
    public static void label(View label) {
        refresh(label);
    }

    /**
     * Steps run in order: CardLight.bind, then geometry, then inner backgrounds are cleared so
     * that only the row's own background remains. The row is then registered as a pill and
     * refreshed with a single Palette.
     */
    public static void preference(View row) {
        CardLight.bind(row, 18f);
        normalizePreferenceGeometry(row);
        clearNestedPreferenceBackgrounds(row, row);
        pills.put(row, Boolean.TRUE);
        refresh(row, new Palette(row.getContext()));
    }

    /**
     * Example at density 2.0: margins 24px, vertical gap 8px, horizontal padding 28px, vertical
     * padding 24px, minimum height 112px. Layout params are written only when a value differs, so
     * rows that are already normalized trigger no extra layout request.
     */
    private static void normalizePreferenceGeometry(View row) {
        float density = row.getResources().getDisplayMetrics().density;
        int margin = Math.round(12f * density);
        int gap = Math.round(4f * density);
        boolean geometryChanged = false;
        ViewGroup.LayoutParams raw = row.getLayoutParams();
        if (raw instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) raw;
            // Both left/right and start/end margins are compared and set, so the relative and
            // absolute values cannot disagree.
            geometryChanged = params.width != ViewGroup.LayoutParams.MATCH_PARENT
                || params.leftMargin != margin || params.rightMargin != margin
                || params.getMarginStart() != margin || params.getMarginEnd() != margin
                || params.topMargin != gap || params.bottomMargin != gap;
            if (geometryChanged) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.leftMargin = params.rightMargin = margin;
                params.setMarginStart(margin);
                params.setMarginEnd(margin);
                params.topMargin = params.bottomMargin = gap;
                row.setLayoutParams(params);
            }
        }
        int horizontal = Math.round(14f * density);
        // The vertical padding reuses the 12dp margin value, not the 4dp gap.
        padding(row, horizontal, margin, horizontal, margin);
        int target = Math.round(56f * density);
        if (row.getMinimumHeight() != target) row.setMinimumHeight(target);
        // Only inner blocks of FrameLayout rows are adjusted; any other row stops here.
        if (!(row instanceof FrameLayout)) return;

        // Strip margins, padding and minimum height from the inner block holding the title.
        ViewGroup frame = (ViewGroup) row;
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            // A child qualifies when it is a ViewGroup with a view carrying android.R.id.title
            // anywhere in its subtree, itself included.
            if (!(child instanceof ViewGroup) || child.findViewById(android.R.id.title) == null) continue;
            // Reset for each child so that one child's result does not carry over to the next.
            geometryChanged = false;
            ViewGroup.LayoutParams childRaw = child.getLayoutParams();
            if (childRaw instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) childRaw;
                geometryChanged = params.leftMargin != 0 || params.rightMargin != 0
                    || params.topMargin != 0 || params.bottomMargin != 0
                    || params.getMarginStart() != 0 || params.getMarginEnd() != 0;
                if (geometryChanged) {
                    params.leftMargin = params.rightMargin = 0;
                    params.topMargin = params.bottomMargin = 0;
                    params.setMarginStart(0);
                    params.setMarginEnd(0);
                    child.setLayoutParams(params);
                }
            }
            padding(child, 0, 0, 0, 0);
            if (child.getMinimumHeight() != 0) child.setMinimumHeight(0);
        }
    }

    /**
     * Skips setPaddingRelative when all four values already match, which avoids a needless layout
     * request on every refresh.
     */
    private static void padding(View view, int start, int top, int end, int bottom) {
        if (view.getPaddingStart() == start && view.getPaddingTop() == top
            && view.getPaddingEnd() == end && view.getPaddingBottom() == bottom) return;
        view.setPaddingRelative(start, top, end, bottom);
    }

    /**
     * setBackground can change the view's padding and its reported minimum size, so both are saved
     * first and reapplied afterwards. Passing the instance already set returns at once.
     */
    private static void replaceBackground(View view, Drawable background) {
        if (view.getBackground() == background) return;
        int start = view.getPaddingStart(), end = view.getPaddingEnd();
        int top = view.getPaddingTop(), bottom = view.getPaddingBottom();
        int minWidth = view.getMinimumWidth(), minHeight = view.getMinimumHeight();
        view.setBackground(background);
        padding(view, start, top, end, bottom);
        if (view.getMinimumWidth() != minWidth) view.setMinimumWidth(minWidth);
        if (view.getMinimumHeight() != minHeight) view.setMinimumHeight(minHeight);
    }

    /**
     * Clears the tint and the background of every ViewGroup below root that contains a title view,
     * and recurses through the whole tree.
     */
    private static void clearNestedPreferenceBackgrounds(View view, View root) {
        if (view != root && view instanceof ViewGroup && view.findViewById(android.R.id.title) != null) {
            if (view.getBackgroundTintList() != null) view.setBackgroundTintList(null);
            replaceBackground(view, null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearNestedPreferenceBackgrounds(group.getChildAt(i), root);
            }
        }
    }

    /**
     * A new ColorDrawable is made on each call, so the background is always swapped; this is what
     * lets refreshAll pick up a changed matte color.
     */
    public static void settingsPage(View root) {
        pages.put(root, Boolean.TRUE);
        replaceBackground(root,
            new ColorDrawable(JJGlassToolbar.matteColor(root.getContext())));
        refresh(root);
    }

    /**
     * When DialogTemplates.adoptWindow returns true, nothing else is done here. Otherwise each
     * capsule in the content is registered as a pill so it gets a border before settingsWindow
     * styles the window.
     */
    public static void homeDialog(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        if (DialogTemplates.adoptWindow(window)) return;
        View content = window.findViewById(android.R.id.content);
        if (content != null) outlineCapsules(content);
        settingsWindow(window);
    }

    private static void outlineCapsules(View view) {
        if (view instanceof JJGlassCapsule) {
            DrawerAppearance.pill(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                outlineCapsules(group.getChildAt(i));
            }
        }
    }

    /**
     * A window with no capsule in its content gets a transparent window background and a rounded
     * matte page drawn on the content view, and inner groups lose their backgrounds. A window that
     * has a capsule keeps its own backgrounds and only gets its controls styled.
     */
    public static void settingsWindow(Window window) {
        if (window == null) return;
        if (DialogTemplates.adoptWindow(window)) return;
        View content = window.findViewById(android.R.id.content);
        if (content == null) return;
        boolean hasCapsule = hasCapsule(content);
        if (!hasCapsule) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            GradientDrawable page = new GradientDrawable();
            page.setColor(JJGlassToolbar.matteColor(content.getContext()));
            page.setCornerRadius(ThemePalette.PANEL_RADIUS * content.getResources().getDisplayMetrics().density);
            replaceBackground(content, page);
            clearDialogPanels(content, content);
        }
        styleControls(content);
        // Style again after the dialog's layout pass.
        content.post(() -> styleControls(content));
    }

    /**
     * Depth-first search that stops at the first capsule it finds.
     */
    private static boolean hasCapsule(View view) {
        if (view instanceof JJGlassCapsule) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasCapsule(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    private static void clearDialogPanels(View view, View root) {
        // The root keeps the page background, and AbsListView instances keep their own
        // backgrounds, although their children are still visited.
        if (view != root && view instanceof ViewGroup && !(view instanceof AbsListView)) {
            if (view.getBackgroundTintList() != null) view.setBackgroundTintList(null);
            replaceBackground(view, null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearDialogPanels(group.getChildAt(i), root);
            }
        }
    }

    private static void styleControls(View view) {
        registerControls(view);
        refresh(view);
    }

    /**
     * Capsules are registered as panels. EditText, CheckedTextView, and clickable TextView or
     * ImageView become pills, except CompoundButton. A managed list ends the walk for its whole
     * subtree.
     */
    private static void registerControls(View view) {
        if (managedLists.containsKey(view)) return;
        if (view instanceof JJGlassCapsule) {
            panels.put(view, Boolean.TRUE);
            JJGlassCapsule capsule = (JJGlassCapsule) view;
            capsule.disableLiveBackdrop();
            capsule.setOpaqueVeil(true);
        } else if (view instanceof EditText || view instanceof CheckedTextView
            || ((view instanceof TextView || view instanceof ImageView) && view.isClickable())) {
            if (!(view instanceof CompoundButton)) pills.put(view, Boolean.TRUE);
        }
        // Replaces any hierarchy listener already set on the list, so rows added later are
        // classified and refreshed too.
        if (view instanceof AbsListView) {
            ((ViewGroup) view).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    child.post(() -> {
                        // Skips a child that was removed or moved to another parent before the
                        // posted runnable ran.
                        if (child.getParent() == parent) styleControls(child);
                    });
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) registerControls(group.getChildAt(i));
        }
    }

    /**
     * Iterates over array copies of the key sets, so that entries added by settingsPage or dropped
     * by the weak maps during the loop cannot disturb it. The order is pages, then pills, then
     * panels.
     */
    public static void refreshAll() {
        CardLight.refreshAll();
        UiComponents.refreshAll();
        SubscriptionCards.refreshAll();
        ToolPageAppearance.refreshAll();
        for (View page : pages.keySet().toArray(new View[0])) settingsPage(page);
        for (View pill : pills.keySet().toArray(new View[0])) refresh(pill);
        for (View panel : panels.keySet().toArray(new View[0])) refresh(panel);
    }

    /**
     * Reads the four theme colors once, so a whole subtree refresh uses the same values without
     * querying ThemePalette for every view.
     */
    private static final class Palette {
        final int text, border, secondary, control;
        Palette(Context context) {
            text = ThemePalette.text(context);
            border = ThemePalette.border(context);
            secondary = ThemePalette.secondary(context);
            control = ThemePalette.control(context);
        }
    }

    private static void refresh(View view) {
        refresh(view, new Palette(view.getContext()));
    }

    /**
     * Early exits: TrafficDashboardView refreshes itself, managed lists are skipped along with
     * their subtree, and views owned by UiComponents are handed to UiComponents and
     * DrawerDesign.refreshTree.
     */
    private static void refresh(View view, Palette palette) {
        if (view instanceof TrafficDashboardView) {
            ((TrafficDashboardView) view).refreshAppearance();
            return;
        }
        if (managedLists.containsKey(view)) return;
        if (UiComponents.owns(view)) {
            UiComponents.refresh(view);
            DrawerDesign.refreshTree(view);
            return;
        }
        // With a null palette, each color is read from ThemePalette for this view.
        int text = palette == null ? ThemePalette.text(view.getContext()) : palette.text;
        int border = palette == null ? ThemePalette.border(view.getContext()) : palette.border;
        if (pills.containsKey(view) && view instanceof JJGlassCapsule) {
            JJGlassCapsule capsule = (JJGlassCapsule) view;
            capsule.disableLiveBackdrop();
            capsule.setOpaqueVeil(true);
            capsule.setBorderColor(border);
            capsule.setBorderWidthDp(1f);
        } else if (pills.containsKey(view)) {
            if (view.getBackgroundTintList() != null) view.setBackgroundTintList(null);
            int surface = palette == null ? ThemePalette.control(view.getContext()) : palette.control;
            float density = view.getResources().getDisplayMetrics().density;
            Surface background = surfaces.get(view);
            if (background == null) {
                background = new Surface(surface, border, density);
                surfaces.put(view, background);
            } else {
                background.update(surface, border, density);
            }
            replaceBackground(view, background);
        }
        // Applies to every TextView in the subtree, not only to pills.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // A matching current value does not prove that every focused/hint color is consistent.
            if (textView.getTextColors().isStateful() || textView.getCurrentTextColor() != text) {
                textView.setTextColor(text);
            }
            int hint = palette == null ? ThemePalette.secondary(view.getContext()) : palette.secondary;
            // A null or stateful hint color list is also replaced with the single secondary color.
            if (textView.getHintTextColors() == null || textView.getHintTextColors().isStateful()
                || textView.getCurrentHintTextColor() != hint) {
                textView.setHintTextColor(hint);
            }
        }
        if (view instanceof ImageView) ((ImageView) view).setColorFilter(text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children share the parent's palette, so the whole tree uses one set of colors.
            for (int i = 0; i < group.getChildCount(); i++) refresh(group.getChildAt(i), palette);
        }
        DrawerDesign.refresh(view);
        // Only the palette-null path forces a redraw here.
        if (palette == null) view.invalidate();
    }

    /**
     * A GradientDrawable that remembers the last fill, border and density, and calls only the
     * setters whose inputs changed. Example: at density 2.75 the stroke is round(2.75)=3px and the
     * corner radius is 49.5px; at density 0.4 the stroke rounds to 0 and is raised to 1px.
     */
    private static final class Surface extends GradientDrawable {
        int fill, border;
        float density;

        Surface(int fill, int border, float density) {
            update(fill, border, density);
        }

        void update(int nextFill, int nextBorder, float nextDensity) {
            if (fill != nextFill) {
                setColor(nextFill);
                fill = nextFill;
            }
            // The stroke is also reset when only the density changes, because its width is derived
            // from the density.
            if (border != nextBorder || density != nextDensity) {
                setStroke(Math.max(1, Math.round(nextDensity)), nextBorder);
                border = nextBorder;
            }
            if (density != nextDensity) {
                setCornerRadius(18f * nextDensity);
                density = nextDensity;
            }
        }
    }
}
