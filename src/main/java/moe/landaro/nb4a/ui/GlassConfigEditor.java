/*
 * Opens a card dialog for editing the global custom configuration stored in DataStore as raw JSON
 * text. The editor starts with the stored value. On confirm, the trimmed text must parse as a JSON
 * object unless it is empty, and it is saved only if the preference's change listener accepts it.
 * Cancel discards the edits without touching the store.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;

import org.json.JSONObject;

/** 以玻璃卡片编辑全局自定义 JSON 配置，清空表示停用。 */
public final class GlassConfigEditor {

    public static void open(@NonNull EditConfigPreference preference) {
        Context context = preference.getContext();
        Dialog dialog = new Dialog(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(20 * density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(preference.getTitle());
        title.setTextSize(18f);
        title.setTextColor(0xFFFFFFFF);
        root.addView(title);

        EditText editor = new EditText(context);
        // Loads directly from DataStore rather than through the preference, and saving writes back
        // to the same place.
        editor.setText(DataStore.INSTANCE.getGlobalCustomConfig());
        editor.setTextColor(0xFFFFFFFF);
        editor.setTextSize(13f);
        editor.setTypeface(Typeface.MONOSPACE);
        editor.setGravity(Gravity.TOP | Gravity.LEFT);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(editor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The scroll area is capped at 300dp or 40% of screen height, whichever is smaller. For
        // example, density 2.75 gives 825px and a 2400px screen gives 960px, so the cap is 825px.
        int maxHeight = Math.min(Math.round(300 * density),
                (int) (context.getResources().getDisplayMetrics().heightPixels * 0.4f));
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        TextView cancel = button(context, android.R.string.cancel, padding);
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView ok = button(context, android.R.string.ok, padding);
        ok.setOnClickListener(v -> {
            // Saved text is trimmed, so surrounding whitespace is dropped and blank-only input
            // becomes the empty string that disables the custom config.
            String value = editor.getText().toString().trim();
            if (!value.isEmpty()) {
                // JSONObject rejects text that is not an object, such as an array. The error is
                // shown on the field while the dialog stays open.
                try { new JSONObject(value); } catch (Exception e) {
                    editor.setError("请输入有效的 JSON 对象，或清空以停用自定义配置");
                    return;
                }
            }
            // If the listener vetoes the value, nothing is saved and the dialog stays open. On
            // acceptance, the store is marked dirty and the preference is told to refresh its
            // display.
            if (preference.callChangeListener(value)) {
                DataStore.INSTANCE.setGlobalCustomConfig(value);
                DataStore.INSTANCE.setDirty(true);
                preference.notifyChanged();
                dialog.dismiss();
            }
        });
        actions.addView(cancel);
        actions.addView(ok);
        root.addView(actions);

        JJGlassCapsule card = new JJGlassCapsule(context);
        card.setCornerRadiusDp(22);
        card.setFrostVeil(0.7f);
        card.setFrostVeilColor(0);
        card.addView(root);
        dialog.setContentView(card);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dims the activity behind the transparent window to 22%.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.22f);
        DrawerDialogLayout.apply(dialog.getWindow(), context);
        AppMotion.show(dialog);
    }

    private static TextView button(Context context, int textRes, int padding) {
        TextView button = new TextView(context);
        button.setText(textRes);
        button.setTextSize(15f);
        button.setTextColor(0xFFC2C2CB);
        // The padding is half the dialog padding, i.e. 10dp given the 20dp used by open.
        button.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
        return button;
    }
}
