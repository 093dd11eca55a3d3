/*
 * Restyles one node list row in place: it finds four text views by id and returns without changes
 * if any of them is missing. It sets row padding, a 78dp minimum height and content-wrapping
 * height with 4dp vertical margins. It also sets text sizes and fonts, limits the name to two
 * lines, gives the ping equal-width digits and makes the emblem a 34dp square. All sizes are in dp
 * and converted through UiComponents.dp.
 */
package io.nekohasekai.sagernet.ui;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

public final class NodeRowStyle {
    private NodeRowStyle() {
    }

    public static void install(View row) {
        TextView name = row.findViewById(R.id.item_jj_name);
        TextView subtitle = row.findViewById(R.id.item_jj_subtitle);
        TextView ping = row.findViewById(R.id.item_jj_ping);
        TextView emblem = row.findViewById(R.id.item_jj_emblem);
        if (name == null || subtitle == null || ping == null || emblem == null) {
            return;
        }

        // Relative padding puts 16dp on the start and end, so right-to-left layouts get the same
        // spacing.
        row.setPaddingRelative(dp(row, 16), dp(row, 12), dp(row, 16), dp(row, 12));
        row.setMinimumHeight(dp(row, 78));
        // Layout params are null until the row has been given a parent's params; then only
        // padding, minimum height and text styling apply.
        var params = row.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                var margins = (ViewGroup.MarginLayoutParams) params;
                margins.topMargin = dp(row, 4);
                margins.bottomMargin = dp(row, 4);
            }
            row.setLayoutParams(params);
        }

        // setTextSize with a bare number is in sp, so these sizes follow the user's font scale.
        name.setTextSize(15);
        name.setIncludeFontPadding(false);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        subtitle.setTextSize(12);
        subtitle.setIncludeFontPadding(false);
        subtitle.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        ping.setTextSize(12);
        ping.setIncludeFontPadding(false);
        // "tnum" asks for tabular figures, so every digit has the same width. With the 52dp
        // minimum width, ping values of different lengths line up across rows.
        ping.setFontFeatureSettings("tnum");
        ping.setMinWidth(dp(row, 52));
        var lp = emblem.getLayoutParams();
        lp.width = dp(row, 34);
        lp.height = dp(row, 34);
        emblem.setLayoutParams(lp);
        emblem.setTextSize(15);
    }

    private static int dp(View view, float value) {
        return UiComponents.dp(view.getContext(), value);
    }
}
