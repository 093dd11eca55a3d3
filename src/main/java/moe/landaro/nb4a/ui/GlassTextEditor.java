/*
 * Shows a card editor for three EditTextPreference keys: the mixed port and the remote and direct
 * DNS. For any other key it returns false without showing anything. The editor is prefilled with
 * the preference text and set up for numbers or URI text, then handed to the preference's bind
 * listener. Confirm validates the trimmed value, passes it to the change listener, and stores it
 * with setText only when accepted.
 */
package moe.landaro.nb4a.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;

/** 以玻璃卡片编辑混合端口与 DNS 设置；其他键返回 false。 */
public final class GlassTextEditor {

    public static boolean open(@NonNull final EditTextPreference preference) {
        final String key = preference.getKey();
        if (!("mixedPort".equals(key) || "remoteDns".equals(key)
                || "directDns".equals(key))) return false;
        final Context context = preference.getContext();
        final float density = context.getResources().getDisplayMetrics().density;
        final int padding = Math.round(22 * density);
        final Dialog dialog = new Dialog(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, Math.round(16 * density));

        TextView title = new TextView(context);
        title.setText(preference.getTitle());
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        content.addView(title);

        final EditText editor = new EditText(context);
        editor.setText(preference.getText());
        editor.setTextColor(0xFFFFFFFF);
        editor.setTextSize(15);
        // The port field uses a numeric keyboard, while the DNS fields take URI-style text.
        editor.setInputType("mixedPort".equals(key)
                ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editor.setSingleLine(true);
        // The listener runs after the local settings, so anything it sets on the editor, such as
        // input type or filters, overrides them.
        EditTextPreference.OnBindEditTextListener bindListener = bindListener(preference);
        if (bindListener != null) {
            bindListener.onBindEditText(editor);
        }
        content.addView(editor, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        TextView cancel = button(context, android.R.string.cancel, density);
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView ok = button(context, android.R.string.ok, density);
        ok.setOnClickListener(v -> {
            String value = editor.getText().toString().trim();
            if ("mixedPort".equals(key)) {
                try {
                    // Empty or non-numeric text makes parseInt throw, and out-of-range numbers are
                    // sent into the same catch. For example, 0 and 70000 are both rejected while
                    // 1080 passes.
                    int port = Integer.parseInt(value);
                    if (port < 1 || port > 65535) throw new NumberFormatException();
                } catch (NumberFormatException e) {
                    editor.setError("请输入 1–65535 之间的端口");
                    return;
                }
            } else if (value.isEmpty()) {
                editor.setError("DNS 不能为空");
                return;
            }
            // A rejected value leaves the dialog open with the text intact.
            if (preference.callChangeListener(value)) {
                preference.setText(value);
                dialog.dismiss();
            }
        });
        actions.addView(cancel);
        actions.addView(ok);
        content.addView(actions);

        JJGlassCapsule surface = new JJGlassCapsule(context);
        surface.setCornerRadiusDp(22);
        surface.setFrostVeil(0.70f);
        surface.setFrostVeilColor(0);
        surface.addView(content);
        dialog.setContentView(surface);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.22f);
        DrawerDialogLayout.apply(dialog.getWindow(), context);
        AppMotion.show(dialog);
        // True tells the caller the dialog has been shown for this key.
        return true;
    }

    private static TextView button(Context context, int text, float density) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(0xFFC2C2CB);
        button.setTextSize(15);
        int padding = Math.round(10 * density);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }

    // The library keeps its getter package-private, so it is read by reflection.
    private static EditTextPreference.OnBindEditTextListener bindListener(EditTextPreference preference) {
        // Any lookup or invocation failure, such as the method being absent, yields null, and the
        // editor is then used without a bind listener.
        try {
            java.lang.reflect.Method getter = EditTextPreference.class.getDeclaredMethod("getOnBindEditTextListener");
            getter.setAccessible(true);
            return (EditTextPreference.OnBindEditTextListener) getter.invoke(preference);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
