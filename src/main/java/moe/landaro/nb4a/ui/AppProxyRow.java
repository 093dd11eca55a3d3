/*
 * A list row showing an app's label and package name with a check box at the end. The row and its
 * check box take no clicks or focus, so taps reach the list's item click handler. Checkable passes
 * straight to the check box, so the list's choice mode drives it. bind stores the package name as
 * the tag, which the card's click listener reads.
 */
package moe.landaro.nb4a.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.ui.DrawerAppearance;

public final class AppProxyRow extends LinearLayout implements Checkable {
    private final TextView name;
    private final TextView pkg;
    private final CheckBox check;

    public AppProxyRow(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPaddingRelative(Math.round(12 * density), Math.round(8 * density),
                Math.round(8 * density), Math.round(8 * density));
        setMinimumHeight(Math.round(68 * density));
        setFocusable(false);
        setClickable(false);

        LinearLayout names = new LinearLayout(context);
        names.setOrientation(VERTICAL);
        name = new TextView(context);
        name.setTextSize(14);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        pkg = new TextView(context);
        pkg.setTextSize(11);
        pkg.setSingleLine(true);
        pkg.setEllipsize(TextUtils.TruncateAt.END);
        names.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams pkgParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        pkgParams.topMargin = Math.round(3 * density);
        names.addView(pkg, pkgParams);
        // Zero width with weight 1 gives the names all space the check box does not use.
        addView(names, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        check = new CheckBox(context);
        check.setFocusable(false);
        check.setFocusableInTouchMode(false);
        check.setClickable(false);
        // The check box is hidden from accessibility; the row reports its checkable state instead.
        check.setImportantForAccessibility(CheckBox.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(check, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        DrawerAppearance.choiceRow(this);
        // The tint follows the name's text color as it is after choiceRow runs.
        check.setButtonTintList(ColorStateList.valueOf(name.getCurrentTextColor()));
    }

    public void bind(String label, String packageName, boolean checked) {
        name.setText(label);
        pkg.setText(packageName);
        setTag(packageName);
        // Screen readers read label and package together, such as "Notes, com.example.notes".
        setContentDescription(label + ", " + packageName);
        setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return check.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        check.setChecked(checked);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setCheckable(true);
        info.setChecked(isChecked());
    }
}
