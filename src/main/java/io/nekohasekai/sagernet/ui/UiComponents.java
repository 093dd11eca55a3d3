/*
 * Styles Android views by role and repaints them from theme colors. Each styled view is recorded
 * in a weak map with a Style record. Views that take a background get a GradientDrawable, wrapped
 * in a RippleDrawable for touch roles, and paint fills it from a Palette cached per light or dark
 * mode. Factory methods build and register new views, while the other public methods adapt
 * existing views. refreshAll and refresh repaint registered views after a theme change. paint
 * rewrites only drawable properties that differ from the values cached in each Style.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class UiComponents {
    /**
     * In paint, the role selects the fill, corner radius, stroke and text color.
     */
    public enum Role { SURFACE, TITLE, TEXT, SECONDARY, FIELD, ACTION, CHOICE, ROUTING }
    /**
     * Weak keys mean registration does not keep a view alive. Being a key here is what owns()
     * reports and what paint requires before it touches a view.
     */
    private static final WeakHashMap<View, Style> styles = new WeakHashMap<>();
    /**
     * Index 0 holds the light palette and index 1 the dark one, as chosen in palette().
     */
    private static final Palette[] palettes = new Palette[2];
    /**
     * Radii and sizes are in dp; paint multiplies the radii by display density, and the others go
     * through dp().
     */
    public static final int PANEL_RADIUS = 22;
    public static final int CELL_RADIUS = 14;
    public static final int CONTENT_PAD = 20;
    public static final int GAP = 8;
    public static final int TRANSITION_MS = 220;
    public static final int ACTION_HEIGHT = 48;
    public static final int ACTION_MIN_WIDTH = 88;

    /**
     * role and background are fixed at registration. installed is the drawable actually set on the
     * view, so paint can detect a replaced background and restore it. The int and float fields
     * cache the values last applied, and they are valid only once painted is true.
     */
    public static final class Style {
        final Role role;
        final GradientDrawable background;
        Drawable installed;
        int fill;
        float radius;
        int stroke;
        int border;
        int ripple;
        /**
         * paintedTarget is the GradientDrawable the cached values were applied to; if paint
         * resolves a different target, it reapplies every property.
         */
        GradientDrawable paintedTarget; boolean painted;
        Style(Role role, GradientDrawable background) { this.role = role; this.background = background; }
    }
    /**
     * The palette takes one snapshot of ThemePalette colors for a mode and density. The
     * ColorStateLists are built once, so paint can compare a view's current colors against the
     * same instances.
     */
    private static final class Palette {
        final boolean dark; final float density;
        final int text, secondary, accent, control, inset, selected, border, selectedBorder, ripple;
        final ColorStateList textStates, secondaryStates, accentStates, rippleStates;
        Palette(Context context, boolean dark, float density) {
            this.dark=dark; this.density=density;
            text=ThemePalette.text(context); secondary=ThemePalette.secondary(context); accent=ThemePalette.accent(context); control=ThemePalette.control(context); inset=ThemePalette.inset(context);
            selected=ThemePalette.selected(context); border=ThemePalette.border(context); selectedBorder=ThemePalette.selectedBorder(context); ripple=ThemePalette.ripple(context);
            textStates=ThemePalette.textStates(context); secondaryStates=ColorStateList.valueOf(secondary); accentStates=ColorStateList.valueOf(accent); rippleStates=ColorStateList.valueOf(ripple);
        }
    }
    /**
     * Example: at density 2.75, 20 dp becomes round(55.0) = 55 px.
     */
    public static int dp(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
    public static boolean owns(View view) { return styles.containsKey(view); }

    /**
     * Color.parseColor throws IllegalArgumentException for unparseable input. A channel spread
     * above 24 counts as chromatic and is set as a fixed color, and the view is not registered.
     * Otherwise near-white maps to the text role and other grays to secondary. "#FF5722": spread
     * 221, kept. "#F0F0F0": min 240, text. "#E0E0E0": min 224, secondary.
     */
    public static void legacyText(TextView view, String hex) {
        int color = Color.parseColor(hex);
        int r=Color.red(color), g=Color.green(color), b=Color.blue(color);
        int max=Math.max(r,Math.max(g,b)), min=Math.min(r,Math.min(g,b));
        if (max-min > 24) view.setTextColor(color);
        else if (min >= 230) text(view);
        else secondary(view);
    }

    /**
     * Always stores a fresh Style, replacing any earlier one for the view. Padding is captured
     * before setBackground and restored after, because installing a drawable can change a view's
     * padding. The background tint is cleared so it cannot override the painted fill. Touch roles
     * wrap the gradient in a RippleDrawable with no mask layer.
     */
    private static void register(View view, Role role, boolean painted) {
        GradientDrawable gradient = painted ? new GradientDrawable() : null;
        styles.put(view, new Style(role, gradient));
        if (gradient != null) {
            int start = view.getPaddingStart(), top = view.getPaddingTop(), end = view.getPaddingEnd(), bottom = view.getPaddingBottom();
            view.setBackgroundTintList(null);
            view.setBackground(role == Role.ACTION || role == Role.CHOICE || role == Role.ROUTING
                    ? new RippleDrawable(ColorStateList.valueOf(ThemePalette.ripple(view.getContext())), gradient, null) : gradient);
            // installed is read back from the view rather than kept from the local value, so the
            // later identity check in paint compares the same object the view holds.
            styles.get(view).installed = view.getBackground();
            view.setPaddingRelative(start, top, end, bottom);
        }
        if (role == Role.SURFACE) CardLight.bind(view, PANEL_RADIUS);
        // Only routing cards get a 1 dp elevation.
        if (role == Role.ROUTING) view.setElevation(dp(view.getContext(), 1));
        paint(view);
        if (role == Role.SURFACE) PopupBackdrop.bind(view);
    }
    /**
     * An already-registered view is only repainted, so its Style and role are kept.
     */
    public static void panel(View view) { if (owns(view)) paint(view); else register(view, Role.SURFACE, true); }
    /**
     * Only direct TextView children are styled, and nested ones are not. A child that is already
     * registered keeps its own role and is just repainted.
     */
    public static void routingCard(View view) {
        if (owns(view)) paint(view); else register(view, Role.ROUTING, true);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group=(ViewGroup) view;
        for (int i=0;i<group.getChildCount();i++) {
            View child=group.getChildAt(i);
            if (child instanceof TextView) {
                if (owns(child)) paint(child); else text((TextView) child);
            }
        }
    }
    public static FrameLayout surface(Context context) {
        // clipToOutline clips children to the view's outline, which comes from the rounded
        // background drawable.
        FrameLayout view=new FrameLayout(context); register(view, Role.SURFACE,true); view.setClipToOutline(true); return view;
    }
    /**
     * Not registered, so it has no background or repaint. Padding is 20 dp on three sides and 16
     * dp at the bottom.
     */
    public static LinearLayout column(Context context) {
        LinearLayout column=new LinearLayout(context); column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(context,CONTENT_PAD), dp(context,CONTENT_PAD), dp(context,CONTENT_PAD), dp(context,16)); return column;
    }
    /**
     * Registered without a background, so paint only sets its text and hint colors.
     */
    public static TextView title(Context context, CharSequence value) {
        TextView view=new TextView(context); view.setText(value); view.setTextSize(20); view.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        view.setIncludeFontPadding(false); view.setLetterSpacing(-0.015f); view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight(dp(context,32)); register(view,Role.TITLE,false); return view;
    }
    /**
     * There is no owns() check, so calling this on a registered view replaces its role and cached
     * state.
     */
    public static void text(TextView view) { register(view, Role.TEXT, false); }
    public static void secondary(TextView view) { register(view, Role.SECONDARY, false); }
    public static void field(EditText view) {
        // An already-registered field is neither re-padded nor repainted.
        if (owns(view)) return;
        // Padding is set before register, which preserves it across the background swap.
        Context context=view.getContext(); view.setPaddingRelative(dp(context,16),dp(context,13),dp(context,16),dp(context,13));
        view.setMinimumHeight(dp(context,ACTION_HEIGHT)); register(view,Role.FIELD,true);
    }
    public static void action(View view) {
        // Returns without repainting if the view is already registered.
        if (owns(view)) return;
        Context context=view.getContext(); view.setMinimumWidth(dp(context,ACTION_MIN_WIDTH)); view.setMinimumHeight(dp(context,ACTION_HEIGHT));
        if (view instanceof TextView) {
            // A TextView action uses 14sp, while TextView children of a group action use 15sp and
            // get the text role.
            TextView text=(TextView) view; text.setGravity(Gravity.CENTER); text.setIncludeFontPadding(false); text.setTextSize(14);
            text.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); text.setPaddingRelative(dp(context,16),0,dp(context,16),0);
        } else if (view instanceof ViewGroup) {
            ViewGroup group=(ViewGroup) view;
            for (int i=0;i<group.getChildCount();i++) {
                View child=group.getChildAt(i);
                if (child instanceof TextView) {
                    TextView text=(TextView) child; text.setGravity(Gravity.CENTER); text.setIncludeFontPadding(false); text.setTextSize(15);
                    text.setPaddingRelative(dp(context,16),0,dp(context,16),0); text.setMinimumWidth(dp(context,ACTION_MIN_WIDTH));
                    // The params type must match the parent layout class.
                    if (view instanceof FrameLayout) child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context,ACTION_HEIGHT), Gravity.CENTER));
                    else child.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context,ACTION_HEIGHT)));
                    text(text);
                }
            }
        }
        // A capsule gets a Style with no background. paint therefore skips the drawable step and
        // only applies the capsule border.
        if (view instanceof JJGlassCapsule) {
            styles.put(view,new Style(Role.ACTION,null)); ((JJGlassCapsule) view).setCornerRadiusDp(CELL_RADIUS);
        } else register(view,Role.ACTION,true);
        paint(view);
    }
    public static void plainAction(TextView view) {
        // The old Style is removed and the background cleared before register. Because register is
        // called with painted set to false, the result is accent-colored text with no fill and no
        // minimum width.
        Context context=view.getContext(); styles.remove(view); view.setBackgroundTintList(null); view.setBackground(null);
        view.setMinimumWidth(0); view.setMinimumHeight(dp(context,ACTION_HEIGHT)); view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false); view.setTextSize(14); view.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
        view.setPaddingRelative(dp(context,12),0,dp(context,12),0); register(view,Role.ACTION,false);
    }
    public static void choice(View view) {
        if (owns(view)) { paint(view); return; }
        Context context=view.getContext(); view.setMinimumHeight(dp(context,ACTION_HEIGHT));
        if (view instanceof JJGlassCapsule) {
            styles.put(view,new Style(Role.CHOICE,null)); ((JJGlassCapsule) view).setCornerRadiusDp(CELL_RADIUS);
            // This cast throws ClassCastException if the capsule is not a ViewGroup.
            ViewGroup group=(ViewGroup) view;
            for (int i=0;i<group.getChildCount();i++) {
                View child=group.getChildAt(i);
                if (child instanceof TextView) {
                    TextView text=(TextView) child; text.setGravity(Gravity.CENTER_VERTICAL); text.setPaddingRelative(dp(context,14),dp(context,12),dp(context,14),dp(context,12));
                    child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); text(text);
                }
            }
            // The capsule spans its parent's width.
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            // register keeps the current padding, so the choice padding of 14 dp and 12 dp is
            // applied afterward.
            register(view,Role.CHOICE,true); view.setPaddingRelative(dp(context,14),dp(context,12),dp(context,14),dp(context,12));
            if (view instanceof TextView) ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);
        }
        paint(view);
    }
    public static LinearLayout actions(Context context) {
        LinearLayout row=new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); return row;
    }
    /**
     * action() does nothing to a view that is already registered, but the layout params are still
     * replaced. Only children after the first get an 8 dp start margin, so gaps fall only between
     * buttons.
     */
    public static void addAction(LinearLayout row, View view) {
        action(view); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(row.getContext(),ACTION_HEIGHT));
        if (row.getChildCount() > 0) lp.setMarginStart(dp(row.getContext(),GAP));
        row.addView(view,lp);
    }
    /**
     * The back button is a 48 dp square and the title takes the remaining width through weight 1.
     * back is run on each click, so a null back fails only when the button is tapped.
     */
    public static LinearLayout header(Context context, String value, Runnable back) {
        LinearLayout row=new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView button=new TextView(context); button.setText("‹"); button.setTextSize(30); button.setGravity(Gravity.CENTER);
        button.setContentDescription("返回上一页"); button.setOnClickListener(view -> back.run());
        text(button); row.addView(button,new LinearLayout.LayoutParams(dp(context,ACTION_HEIGHT),dp(context,ACTION_HEIGHT)));
        row.addView(title(context,value),new LinearLayout.LayoutParams(0,dp(context,ACTION_HEIGHT),1)); return row;
    }
    /**
     * Clickable children become actions and other TextViews get the text role. Each child that
     * already has layout params gets a height of 48 dp.
     */
    public static void drawerHeader(ViewGroup row) {
        row.setMinimumHeight(dp(row.getContext(),ACTION_HEIGHT));
        for (int i=0;i<row.getChildCount();i++) {
            View child=row.getChildAt(i);
            if (child.isClickable()) action(child);
            else if (child instanceof TextView) { TextView text=(TextView) child; text.setGravity(Gravity.CENTER_VERTICAL); text(text); }
            ViewGroup.LayoutParams lp=child.getLayoutParams(); if (lp != null) { lp.height=dp(row.getContext(),ACTION_HEIGHT); child.setLayoutParams(lp); }
        }
        // The description goes to the first child whatever its type.
        if (row.getChildCount() > 0) row.getChildAt(0).setContentDescription("返回菜单");
    }
    /**
     * Iterates over a snapshot array of the keys, and each view is painted with the palette for
     * its own context.
     */
    public static void refreshAll() { for (View view : styles.keySet().toArray(new View[0])) paint(view); }
    // Palettes are cached per light/dark mode and rebuilt when the display density changes.
    private static Palette palette(Context context) {
        // A palette is reused only when both the mode and the density match. Otherwise the slot
        // for that mode is overwritten.
        int index=ThemePalette.dark(context)?1:0; float density=context.getResources().getDisplayMetrics().density;
        Palette palette=palettes[index]; if (palette != null && palette.density==density) return palette;
        return palettes[index]=new Palette(context,index==1,density);
    }
    /**
     * The whole subtree is painted with the palette resolved from the root's context, and
     * unregistered views are skipped inside paint.
     */
    public static void refresh(View view) { refresh(view, palette(view.getContext())); }
    private static void refresh(View view, Palette palette) {
        paint(view,palette); if (!(view instanceof ViewGroup)) return;
        ViewGroup group=(ViewGroup) view; for (int i=0;i<group.getChildCount();i++) refresh(group.getChildAt(i),palette);
    }
    private static void paint(View view) { if (styles.containsKey(view)) paint(view,palette(view.getContext())); }
    /**
     * If another caller replaced the background, the installed drawable is restored first. Padding
     * is re-set only if that restore changed it.
     */
    private static void paint(View view, Palette palette) {
        Style style=styles.get(view); if (style == null) return;
        int border=palette.border;
        // Only CHOICE views react to selection, capsules included. A caller that changes
        // setSelected must repaint for the fill and border to follow.
        boolean selected=style.role==Role.CHOICE&&view.isSelected();
        if (selected) border=palette.selectedBorder;
        if (style.background != null) {
            if (view.getBackground() != style.installed) {
                int start=view.getPaddingStart(),top=view.getPaddingTop(),end=view.getPaddingEnd(),bottom=view.getPaddingBottom();
                view.setBackground(style.installed);
                if (view.getPaddingStart()!=start || view.getPaddingTop()!=top || view.getPaddingEnd()!=end || view.getPaddingBottom()!=bottom) view.setPaddingRelative(start,top,end,bottom);
            }
            if (view.getBackgroundTintList() != null) view.setBackgroundTintList(null);
            // The target is ripple layer 0 when it is a GradientDrawable, the background itself
            // when that is a GradientDrawable, and otherwise the Style's own gradient.
            GradientDrawable target=style.background; Drawable drawable=view.getBackground();
            if (drawable instanceof RippleDrawable) {
                RippleDrawable ripple=(RippleDrawable) drawable;
                if (!style.painted || style.ripple != palette.ripple) { ripple.setColor(palette.rippleStates); style.ripple=palette.ripple; }
                if (ripple.getNumberOfLayers() > 0 && ripple.getDrawable(0) instanceof GradientDrawable) target=(GradientDrawable) ripple.getDrawable(0);
            } else if (drawable instanceof GradientDrawable) target=(GradientDrawable) drawable;
            // A selected choice takes the selected color, fields and actions take the inset color,
            // and all other roles take the control color.
            int fill=selected?palette.selected:(style.role==Role.FIELD||style.role==Role.ACTION?palette.inset:palette.control);
            // Example at density 3: a surface gets 66 px, a cell 42 px, and a routing card
            // ThemePalette.CARD_RADIUS times 3, rounded.
            float radius=Math.round((style.role==Role.SURFACE?PANEL_RADIUS:(style.role==Role.ROUTING?ThemePalette.CARD_RADIUS:CELL_RADIUS))*palette.density);
            // Fields, selected choices and light-mode routing cards get a stroke of at least 1 px.
            // At density 2.625 that is round(2.625) = 3 px, and at density 0.4 it is raised to 1
            // px.
            int stroke=style.role==Role.FIELD||selected||(style.role==Role.ROUTING&&!palette.dark)?Math.max(1,Math.round(palette.density)):0;
            // On the first paint or a new target, every property is set; otherwise only those
            // differing from the cache are set.
            boolean respec=!style.painted||style.paintedTarget!=target;
            if (respec||style.fill!=fill) target.setColor(fill); if (respec||style.radius!=radius) target.setCornerRadius(radius);
            if (respec||style.stroke!=stroke||style.border!=border) target.setStroke(stroke,border);
            style.fill=fill; style.radius=radius; style.stroke=stroke; style.border=border; style.paintedTarget=target; style.painted=true;
        }
        // Capsules get their border color every time, including the selected border for a chosen
        // CHOICE.
        if (view instanceof JJGlassCapsule) {
            JJGlassCapsule capsule=(JJGlassCapsule) view; capsule.disableLiveBackdrop(); capsule.setOpaqueVeil(true); capsule.setBorderColor(border); capsule.setBorderWidthDp(1);
        }
        if (view instanceof TextView) {
            TextView text=(TextView) view;
            // Secondary views use secondary colors and actions use accent, while every other role
            // uses the stateful text colors. setTextColor is skipped when the colors already
            // match.
            ColorStateList desired=style.role==Role.SECONDARY?palette.secondaryStates:(style.role==Role.ACTION?palette.accentStates:palette.textStates);
            if (!same(text.getTextColors(),desired)) text.setTextColor(desired);
            // The hint is forced to the plain secondary color whenever it is missing, stateful, or
            // differs from it.
            if (text.getHintTextColors()==null||text.getHintTextColors().isStateful()||text.getCurrentHintTextColor()!=palette.secondary) text.setHintTextColor(palette.secondary);
        }
    }
    /**
     * Two nulls match through the reference check, but a null a with a non-null b does not.
     */
    private static boolean same(ColorStateList a, ColorStateList b) { return a == b || (a != null && a.equals(b)); }
}
