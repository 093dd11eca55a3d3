/*
 * Restyles view trees of tool screens. install records a root in a weak registry and styles it,
 * and refreshAll restyles each registered root still alive. Styling paints the backdrop through
 * RosePalette, then walks all descendants depth-first, styling each view by type. Material setters
 * are called reflectively, so a missing method is skipped silently. network also turns each direct
 * child group into a panel before installing.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class ToolPageAppearance {

    /**
     * Weak keys let collected views drop out, so registration does not keep closed screens alive;
     * the values are never read.
     */
    private static final WeakHashMap<View, Boolean> roots = new WeakHashMap<>();

    public static void install(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content != null) {
            install(content);
        }
    }

    public static void install(View root) {
        if (root == null) {
            return;
        }
        // Installing the same root again only overwrites its entry and restyles it.
        roots.put(root, Boolean.TRUE);
        apply(root);
    }

    /**
     * Only direct children that are ViewGroups become panels; deeper groups do not.
     */
    public static void network(View root) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); ++index) {
                View child = group.getChildAt(index);
                if (child instanceof ViewGroup) {
                    UiComponents.panel(child);
                }
            }
        }
        install(root);
    }

    public static void refreshAll() {
        // Takes a snapshot so iteration does not run over the live key set, which shrinks as weak
        // entries are cleared.
        View[] items = roots.keySet().toArray(new View[0]);
        for (View item : items) {
            apply(item);
        }
    }

    /**
     * Walks the superclass chain by name, so subclasses of the card class also match without a
     * compile-time dependency.
     */
    private static boolean materialCard(View view) {
        Class<?> type = view.getClass();
        while (type != null) {
            if (type.getName()
                    .equals("com.google.android.material.card.MaterialCardView")) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * getMethod finds only public methods with exact parameter types, hence int.class and
     * float.class. InvocationTargetException is also a ReflectiveOperationException, so exceptions
     * thrown by the setter are swallowed too.
     */
    private static void call(View view, String method, Class<?> argument,
                             Object value) {
        try {
            view.getClass().getMethod(method, argument).invoke(view, value);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private static void apply(View root) {
        RosePalette.backdrop(root);
        visit(root);
    }

    private static void visit(View view) {
        int color = RosePalette.accent(view.getContext());
        // Matches the exact class only, unlike materialCard; selected and unselected tab text get
        // the same accent.
        if (view.getClass().getName()
                .equals("com.google.android.material.tabs.TabLayout")) {
            try {
                view.getClass().getMethod("setTabTextColors", int.class,
                        int.class).invoke(view, color, color);
            } catch (ReflectiveOperationException ignored) {
            }
            call(view, "setSelectedTabIndicatorColor", int.class, color);
        }
        // Order matters: CompoundButton extends Button, and both Button and EditText extend
        // TextView, so more specific types are tested first, and a checkbox gets text styling and
        // a tint rather than action styling.
        if (materialCard(view)) {
            CardLight.bind(view, ThemePalette.PANEL_RADIUS);
            int text = ThemePalette.text(view.getContext());
            call(view, "setCardBackgroundColor", int.class,
                    ThemePalette.control(view.getContext()));
            call(view, "setStrokeColor", int.class,
                    ThemePalette.border(view.getContext()));
            // Math.max keeps the stroke at least 1px if the dp conversion rounds to 0.
            call(view, "setStrokeWidth", int.class,
                    Math.max(1, UiComponents.dp(view.getContext(), 1)));
            call(view, "setRadius", float.class,
                    (float) UiComponents.dp(view.getContext(),
                            ThemePalette.PANEL_RADIUS));
            call(view, "setCardElevation", float.class, 0.0f);
            call(view, "setMaxCardElevation", float.class, 0.0f);
        } else if (view instanceof EditText) {
            UiComponents.field((EditText) view);
        } else if (view instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) view;
            UiComponents.text((TextView) view);
            button.setButtonTintList(ColorStateList.valueOf(
                    color));
        } else if (view instanceof Button) {
            UiComponents.action(view);
            // The height is forced only when layout params exist, which happens once the view is
            // in a parent layout.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                params.height = UiComponents.dp(view.getContext(), UiComponents.ACTION_HEIGHT);
                view.setLayoutParams(params);
            }
        } else if (view instanceof TextView) {
            UiComponents.text((TextView) view);
        }
        // Recursion also enters cards and other styled groups, so their children are styled as
        // well.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); ++index) {
                visit(group.getChildAt(index));
            }
        }
    }
}
