/*
 * Adds a file-import action to a dialog that already has cancel and ok buttons, and turns the
 * picked document into text for the fragment's own import routine. install places a button styled
 * like cancel just before it, and polish then sizes and spaces the three buttons. The button
 * dismisses the dialog and opens the system document picker through the fragment's
 * startActivityForResult with REQUEST_CODE. handleResult takes the picker's result, reads the file
 * as UTF-8 on a worker thread, passes it through FileImportGroup.wrap and hands it back on the UI
 * thread. The fragment is typed Object and every call on it is made by reflection, so a failure
 * becomes a toast or a silent return.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.nekohasekai.sagernet.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

public final class JJFileImport {
    /**
     * Request code the picker is started with, so its result can be told apart from other activity
     * results.
     */
    public static final int REQUEST_CODE = 19014;

    /**
     * Limit on decoded characters, not bytes: 16 * 1024 * 1024 = 16,777,216 chars.
     */
    private static final int MAX_TEXT_CHARS = 16 * 1024 * 1024;

    private static final int ID_IMPORT_FILE = R.id.action_import_file;
    private static final int ID_CANCEL = R.id.jj_sub_cancel;
    private static final int ID_OK = R.id.jj_sub_ok;
    private static final int STRING_IMPORT_FILE = R.string.action_import_file;
    private static final int STRING_FILE_MANAGER_MISSING = R.string.file_manager_missing;

    private JJFileImport() {
    }

    /**
     * Returns without changes when content has no cancel view or cancel's parent is not a
     * ViewGroup.
     */
    public static void install(Object fragment, View content, Dialog dialog) {
        TextView cancel = content.findViewById(ID_CANCEL);
        if (cancel == null || !(cancel.getParent() instanceof ViewGroup)) return;

        Context context = cancel.getContext();
        TextView importFile = new TextView(context);
        importFile.setId(ID_IMPORT_FILE);
        importFile.setText(STRING_IMPORT_FILE);
        // getTextSize is in pixels, so COMPLEX_UNIT_PX keeps the exact size; the default sp unit
        // would scale it a second time.
        importFile.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancel.getTextSize());
        importFile.setTypeface(cancel.getTypeface());
        importFile.setTextColor(cancel.getTextColors());
        importFile.setGravity(cancel.getGravity());
        importFile.setIncludeFontPadding(cancel.getIncludeFontPadding());
        importFile.setPadding(
                cancel.getPaddingLeft(),
                cancel.getPaddingTop(),
                cancel.getPaddingRight(),
                cancel.getPaddingBottom()
        );
        importFile.setEnabled(cancel.isEnabled());
        importFile.setAlpha(cancel.getAlpha());
        importFile.setOnClickListener(v -> {
            // The dialog is dismissed before the picker opens. Any failure to launch, such as no
            // app handling ACTION_OPEN_DOCUMENT, shows the file-manager-missing toast instead.
            dialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*");
            try {
                fragment.getClass()
                        .getMethod("startActivityForResult", Intent.class, int.class)
                        .invoke(fragment, intent, REQUEST_CODE);
            } catch (Throwable e) {
                Toast.makeText(context, STRING_FILE_MANAGER_MISSING, Toast.LENGTH_LONG).show();
            }
        });

        ViewGroup parent = (ViewGroup) cancel.getParent();
        // Inserting at cancel's own index moves cancel and later siblings one slot right, so the
        // row reads import, cancel, then the rest.
        parent.addView(
                importFile,
                parent.indexOfChild(cancel),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
    }

    /**
     * Does nothing unless all three buttons exist and share one parent. Each button gets a
     * wrap-width, 48dp-high LinearLayout params in place of those set by install, and every button
     * after the first gets an 8dp start margin, so the gaps fall between neighbours.
     */
    public static void polish(View content) {
        TextView importFile = content.findViewById(ID_IMPORT_FILE);
        TextView cancel = content.findViewById(ID_CANCEL);
        TextView ok = content.findViewById(ID_OK);
        if (importFile == null
                || cancel == null
                || ok == null
                || importFile.getParent() != cancel.getParent()
                || cancel.getParent() != ok.getParent()) {
            return;
        }

        TextView[] buttons = new TextView[]{importFile, cancel, ok};
        Context context = content.getContext();
        int height = UiComponents.dp(context, 48);
        int gap = UiComponents.dp(context, 8);
        for (int i = 0; i < buttons.length; i++) {
            TextView button = buttons[i];
            UiComponents.plainAction(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    height
            );
            if (i > 0) params.setMarginStart(gap);
            button.setLayoutParams(params);
        }
    }

    /**
     * Returns silently when there is no URI or when requireContext or requireActivity cannot be
     * invoked. The result and any error are posted back with runOnUiThread, because the toast and
     * the importer run on the UI thread.
     */
    public static void handleResult(Object fragment, Intent data) {
        if (data == null || data.getData() == null) return;

        Context context;
        Activity activity;
        try {
            context = (Context) fragment.getClass().getMethod("requireContext").invoke(fragment);
            activity = (Activity) fragment.getClass().getMethod("requireActivity").invoke(fragment);
        } catch (Throwable e) {
            return;
        }

        Uri uri = data.getData();
        Thread worker = new Thread(() -> {
            try {
                // Reading and wrapping run off the main thread, so a large or slow document does
                // not block the UI.
                String text = readUtf8(context, uri);
                String wrapped = FileImportGroup.wrap(context, uri, text);
                activity.runOnUiThread(() -> invokeExistingImporter(fragment, wrapped, context));
            } catch (Throwable error) {
                activity.runOnUiThread(() -> Toast.makeText(
                        context,
                        rootMessage(error),
                        Toast.LENGTH_LONG
                ).show());
            }
        }, "jj-file-import");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Reads in 8192-char chunks and checks the limit before each append. A file of exactly
     * MAX_TEXT_CHARS characters passes; one more character throws. Bytes that are not valid UTF-8
     * are replaced by the decoder rather than raising an error.
     */
    private static String readUtf8(Context context, Uri uri) throws IOException {
        StringBuilder output = new StringBuilder();
        char[] buffer = new char[8192];
        try (InputStream source = context.getContentResolver().openInputStream(uri)) {
            // openInputStream can return null; this turns that case into an exception, so the
            // caller shows a message.
            if (source == null) throw new IOException("Unable to open selected file");
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(source, StandardCharsets.UTF_8)
            )) {
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    if (output.length() + read > MAX_TEXT_CHARS) {
                        throw new IOException("Selected file is too large");
                    }
                    output.append(buffer, 0, read);
                }
            }
        }
        return output.toString();
    }

    // Hands the text to the fragment's own importNodes(String) via reflection.
    private static void invokeExistingImporter(Object fragment, String content, Context context) {
        try {
            // getDeclaredMethod only finds methods declared on the fragment's exact runtime class,
            // not inherited ones; setAccessible allows a private importNodes.
            Method importNodes = fragment.getClass()
                    .getDeclaredMethod("importNodes", String.class);
            importNodes.setAccessible(true);
            importNodes.invoke(fragment, content);
        } catch (Throwable e) {
            Toast.makeText(context, rootMessage(e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reflection wraps exceptions thrown by the called method in InvocationTargetException,
     * possibly more than once. This unwraps every layer and stops when a target is null. A blank
     * or null message falls back to the class name, so a bare NullPointerException yields
     * "NullPointerException".
     */
    private static String rootMessage(Throwable error) {
        Throwable cursor = error;
        while (cursor instanceof InvocationTargetException) {
            Throwable target = ((InvocationTargetException) cursor).getTargetException();
            if (target == null) break;
            cursor = target;
        }
        String value = cursor.getLocalizedMessage();
        return value != null && !value.trim().isEmpty()
                ? value
                : cursor.getClass().getSimpleName();
    }
}
