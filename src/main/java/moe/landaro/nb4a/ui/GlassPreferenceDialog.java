/*
 * Replaces a ListPreference's chooser with a card dialog that lists each entry as a tappable row,
 * marking the current value with a check and a lighter fill. Tapping a row offers its entry value
 * to the preference's change listener, stores it only if accepted, and closes the dialog either
 * way. The rows sit in a scroll view whose height is estimated from the entry count. A cancel row
 * or an outside touch closes the dialog with no change.
 */
package moe.landaro.nb4a.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;

import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;

/** 以玻璃卡片展示 ListPreference 的选项列表。 */
public final class GlassPreferenceDialog {

    public static void show(@NonNull ListPreference preference) {
        Context context = preference.getContext();
        CharSequence[] entries = preference.getEntries();
        CharSequence[] values = preference.getEntryValues();
        // Entries and values are matched by index, so null or unequal-length arrays make show
        // return without a dialog.
        if (entries == null || values == null || entries.length != values.length) return;

        final float density = context.getResources().getDisplayMetrics().density;
        final int padding = Math.round(22 * density);
        final Dialog dialog = new Dialog(context);
        JJGlassCapsule surface = new JJGlassCapsule(context);
        surface.setCornerRadiusDp(22);
        surface.setFrostVeil(0.70f);
        surface.setFrostVeilColor(0x00000000);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, Math.round(16 * density));

        TextView title = new TextView(context);
        title.setText(preference.getTitle());
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(title);

        LinearLayout options = new LinearLayout(context);
        options.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < entries.length; i++) {
            final String value = values[i].toString();
            // The comparison is by string against the current value, so when the preference has no
            // value, no row is marked.
            final boolean selected = value.equals(preference.getValue());
            TextView option = new TextView(context);
            // Unselected rows get spaces in place of the check, so labels start at roughly the
            // same offset.
            option.setText((selected ? "✓  " : "     ") + entries[i]);
            option.setTextColor(selected ? 0xFFFFFFFF : 0xFFC2C2CB);
            option.setTextSize(15);
            option.setGravity(Gravity.CENTER_VERTICAL);
            option.setMinHeight(Math.round(48 * density));
            option.setPadding(Math.round(12 * density), Math.round(10 * density),
                    Math.round(12 * density), Math.round(10 * density));
            GradientDrawable fill = new GradientDrawable();
            fill.setColor(selected ? 0x33FFFFFF : 0x14000000);
            fill.setCornerRadius(12 * density);
            // The ripple draws over the rounded fill, which stays as the row background.
            option.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), fill, null));
            option.setOnClickListener(v -> {
                // The dialog closes even when the listener rejects the value, leaving the old
                // selection in place.
                if (preference.callChangeListener(value)) preference.setValue(value);
                dialog.dismiss();
            });
            LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            optionParams.topMargin = Math.round(8 * density);
            options.addView(option, optionParams);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.addView(options);
        // Each row is budgeted 64dp, more than its 48dp minimum height plus 8dp margin, and the
        // total is capped at 60% of screen height. For example, three entries at density 3 give
        // 576px against 1440px on a 2400px screen, so taller rows scroll.
        int rowHeight = Math.round(entries.length * 64 * density);
        int desiredHeight = Math.min((int) (context.getResources().getDisplayMetrics().heightPixels * 0.60f),
                rowHeight);
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, desiredHeight);
        scrollParams.topMargin = Math.round(12 * density);
        content.addView(scroll, scrollParams);

        TextView cancel = new TextView(context);
        cancel.setText(android.R.string.cancel);
        cancel.setTextColor(0xFFC2C2CB);
        cancel.setTextSize(15);
        cancel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        cancel.setPadding(0, Math.round(16 * density), Math.round(10 * density),
                Math.round(10 * density));
        cancel.setOnClickListener(v -> dialog.dismiss());
        content.addView(cancel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        surface.addView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(surface);
        // Touching outside the card behaves like the cancel row.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.22f);
        }
        // apply accepts a null window and returns at once, so this call needs no guard.
        DrawerDialogLayout.apply(window, context);
        AppMotion.show(dialog);
    }
}
