/*
 * Supplies theme colors and corner radii. Text and surface come from JJGlassToolbar, and dark mode
 * is inferred when that text color is opaque white; the fixed-color accessors pick between a dark
 * and a light ARGB value on that test.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.content.res.ColorStateList;

public final class ThemePalette {

    /**
     * ToolPageAppearance passes PANEL_RADIUS through UiComponents.dp, so it is used there as dp.
     */
    public static final int PANEL_RADIUS = 22;
    public static final int CARD_RADIUS = 20;
    public static final int CELL_RADIUS = 14;

    /**
     * Exact match only: any other text color, even near-white, counts as light.
     */
    public static boolean dark(Context context) {
        return JJGlassToolbar.matteTextColor(context) == 0xffffffff;
    }

    public static int text(Context context) {
        return JJGlassToolbar.matteTextColor(context);
    }

    public static int surface(Context context) {
        return JJGlassToolbar.matteColor(context);
    }

    public static int control(Context context) {
        return dark(context) ? 0xff303137 : 0xffffffff;
    }

    public static int border(Context context) {
        return dark(context) ? 0xff3d3e46 : 0xffe8e4ea;
    }

    public static int secondary(Context context) {
        return dark(context) ? 0xffb0acb5 : 0xff6f6974;
    }

    public static int ripple(Context context) {
        // Both variants use alpha 0x24, so the ripple is a faint overlay.
        return dark(context) ? 0x24ffffff : 0x24d76a90;
    }

    public static int accent(Context context) {
        return dark(context) ? 0xffe0a4bc : 0xffb74771;
    }

    public static int selected(Context context) {
        return dark(context) ? 0xff393039 : 0xfffcf0f5;
    }

    public static int selectedBorder(Context context) {
        return dark(context) ? 0xff6c4d5d : 0xffe8c2d2;
    }

    public static int inset(Context context) {
        return dark(context) ? 0xff24252b : 0xfff8f6f8;
    }

    /**
     * The disabled color keeps the RGB and sets alpha to 0x66, e.g. 0xff000000 becomes 0x66000000.
     * The empty state set comes last because the first matching set wins, making it the fallback.
     */
    public static ColorStateList textStates(Context context) {
        int text = text(context);
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[0]
        }, new int[]{
                (text & 0x00ffffff) | 0x66000000,
                text
        });
    }
}
