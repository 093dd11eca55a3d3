/*
 * Shows a per-group action menu for a home fragment, and renames a group in the database, reaching
 * the fragment and app classes only through reflection. show builds the menu with column, row and
 * open. Rename leads to rename, which opens a text dialog. Its Save button trims and checks the
 * text, then runs save as the callback of MorphDialog.finishAll. save writes the new name in a
 * Room transaction on a worker thread, then posts the result back to the main thread as a toast, a
 * reload and the group switcher. Every label is picked by the default locale's language.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class GroupActions {
    /**
     * Prepended to relative class names before loading, so "ui.JJHomeFragment" becomes a fully
     * qualified name.
     */
    static final String PREFIX = "io.nekohasekai.sagernet.";

    // ===== reflection idioms =====
    static Object call(Class<?> cl, String method, Object obj, Class<?>[] sig, Object... a) throws Exception {
        // getMethod finds only public methods, including inherited ones, and sig must match the
        // declared parameter types exactly; a lookup failure or an exception from the target
        // propagates to the caller.
        return cl.getMethod(method, sig).invoke(obj, a);
    }

    static Class<?> loadClass(String name) throws Exception {
        return Class.forName(name);
    }

    /**
     * Calls a public method of JJHomeFragment on the fragment. A null a selects the no-argument
     * form; otherwise the parameter must be typed ProxyGroup. So a null group cannot be passed
     * through the one-argument form.
     */
    static void fragmentCall(Object fragment, String method, Object a) {
        // Every failure is logged with the method name as the message and then dropped, so callers
        // get no signal that the call did not happen.
        try {
            Class<?> c = loadClass(PREFIX + "ui.JJHomeFragment");
            if (a == null) {
                c.getMethod(method).invoke(fragment);
            } else {
                Class<?> g = loadClass(PREFIX + "database.ProxyGroup");
                c.getMethod(method, g).invoke(fragment, a);
            }
        } catch (Exception e) {
            Log.e("GroupActions", method, e);
        }
    }

    /**
     * requireContext is reached by reflection; on a detached fragment the call fails and the
     * exception reaches the caller, so callers check attached first.
     */
    static Context context(Object fragment) throws Exception {
        return (Context) fragment.getClass().getMethod("requireContext").invoke(fragment);
    }

    static boolean attached(Object fragment) {
        try {
            // A null result or any reflection failure counts as not attached, so the callers
            // simply do nothing.
            return Boolean.TRUE.equals(fragment.getClass().getMethod("isAdded").invoke(fragment));
        } catch (Exception e) {
            return false;
        }
    }

    // ===== bilingual =====
    static String pickText(String zh, String en) {
        // The language is read on every call, so a dialog follows the locale in effect when it is
        // built; any locale whose language is "zh" gets the first string.
        return isChinese() ? zh : en;
    }

    static boolean isChinese() {
        return Locale.getDefault().getLanguage().equals("zh");
    }

    // ===== quiet dialog shell =====
    static int dpToPixels(Context context, float value) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The title is always the first child, and the rows or fields added later appear below it.
     */
    static LinearLayout column(Context c, String title) {
        LinearLayout root = UiComponents.column(c);
        UiComponents.panel(root);
        root.addView(UiComponents.title(c, title));
        return root;
    }

    /**
     * Each row fills the width and is spaced 8 dp below the previous child.
     */
    static void row(LinearLayout parent, String text, View.OnClickListener click) {
        Context c = parent.getContext();
        TextView view = new TextView(c);
        view.setText(text);
        view.setClickable(true);
        view.setFocusable(true);
        UiComponents.choice(view);
        view.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiComponents.dp(c, 8);
        parent.addView(view, params);
    }

    static void open(Dialog dialog, LinearLayout root) {
        Context c = root.getContext();
        dialog.setContentView(root);
        AppMotion.show(dialog);
        // The window is adjusted after AppMotion.show has run; a null window skips sizing and
        // background.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (!(dialog instanceof MorphDialog)) {
                // Width is the screen width minus 40 dp, capped at 420 dp and at least 200 dp; at
                // density 2 on a 1080 px screen that is min(840, 1000) = 840 px. MorphDialog
                // windows keep their own layout.
                window.setLayout(Math.max(UiComponents.dp(c, 200),
                        Math.min(UiComponents.dp(c, 420),
                                c.getResources().getDisplayMetrics().widthPixels
                                        - UiComponents.dp(c, 40))), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    // ===== group-specific actions =====
    public static void show(Object fragment, Object group) {
        // A detached fragment gets no menu.
        if (!attached(fragment)) return;
        try {
            Context c = context(fragment);
            String name = (String) call(group.getClass(), "displayName", group, new Class<?>[0]);
            Dialog dialog = new MorphDialog(c);
            LinearLayout root = column(c, name);
            row(root, pickText("重命名", "Rename"), v -> {
                // This menu is not dismissed here; it is passed with the tapped row to
                // MorphDialog.anchor before the rename dialog is built.
                MorphDialog.anchor(v, dialog);
                rename(fragment, group);
            });
            row(root, pickText("复制订阅", "Copy subscription"), v -> {
                try {
                    // The menu closes before the link is checked, so it also closes when there is
                    // no link to copy.
                    dialog.dismiss();
                    Context ctx = context(fragment);
                    // A null subscription and a null or empty link all lead to the same toast; the
                    // link is read as a public field.
                    Object sub = call(group.getClass(), "getSubscription",
                            group, new Class<?>[0]);
                    String link = sub == null ? null
                            : (String) sub.getClass().getField("link").get(sub);
                    if (link == null || link.isEmpty()) {
                        Toast.makeText(ctx, pickText("没有订阅链接", "No subscription link"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("subscription", link));
                    Toast.makeText(ctx, pickText("已复制订阅链接", "Subscription link copied"),
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("GroupActions", "copy", e);
                }
            });
            row(root, pickText("删除", "Delete"), v -> {
                // Confirming and performing the delete are left to the fragment's
                // confirmDeleteGroup.
                MorphDialog.beginGroup(v, dialog);
                fragmentCall(fragment, "confirmDeleteGroup", group);
            });
            // Cancel uses the no-argument form of fragmentCall to reopen the group switcher once
            // the dialog returns to its parent.
            row(root, pickText("取消", "Cancel"), v -> MorphDialog.returnToParent(dialog,
                    () -> fragmentCall(fragment, "showGroupSwitcher", null)));
            // Opened only after all rows exist; any reflection failure above skips the dialog and
            // is logged.
            open(dialog, root);
        } catch (Exception e) {
            Log.e("GroupActions", "show", e);
        }
    }

    static void rename(Object fragment, Object group) {
        if (!attached(fragment)) return;
        try {
            Context c = context(fragment);
            MorphDialog dialog = new MorphDialog(c);
            dialog.preserveParentPositions();
            LinearLayout root = column(c, pickText("重命名分组", "Rename group"));
            EditText edit = new EditText(c);
            edit.setSingleLine(true);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            edit.setHint(pickText("请输入分组名称", "Enter a group name"));
            // The current name is prefilled and selected on focus, so typing replaces it.
            edit.setText((String) call(group.getClass(), "displayName", group, new Class<?>[0]));
            edit.setSelectAllOnFocus(true);
            UiComponents.field(edit);
            LinearLayout.LayoutParams editParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editParams.topMargin = UiComponents.dp(c, 12);
            root.addView(edit, editParams);
            LinearLayout actions = UiComponents.actions(c);
            TextView cancel = new TextView(c);
            TextView save = new TextView(c);
            cancel.setText(pickText("取消", "Cancel"));
            save.setText(pickText("保存", "Save"));
            UiComponents.addAction(actions, cancel);
            UiComponents.addAction(actions, save);
            LinearLayout.LayoutParams actionParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.topMargin = UiComponents.dp(c, 12);
            root.addView(actions, actionParams);
            // Cancel closes only this dialog and saves nothing.
            cancel.setOnClickListener(v -> dialog.dismiss());
            save.setOnClickListener(v -> {
                // Text is trimmed, so an input of spaces only counts as empty, shows the error and
                // keeps the dialog open.
                String value = edit.getText().toString().trim();
                if (value.isEmpty()) {
                    edit.setError(pickText("请输入分组名称", "Enter a group name"));
                    return;
                }
                // Disabled before the dialogs close, so further taps on Save are ignored and do
                // not start a second save.
                save.setEnabled(false);
                MorphDialog.finishAll(dialog, () -> save(fragment, group, value));
            });
            open(dialog, root);
            // Focus is requested after the dialog is opened.
            edit.requestFocus();
        } catch (Exception e) {
            Log.e("GroupActions", "rename", e);
        }
    }

    // Renames the group in a database transaction on a worker thread, then reports back on the main thread.
    static void save(Object fragment, Object group, String name) {
        // The application context and id are read on the calling thread; if either fails, the
        // error is logged and no worker thread starts.
        Context app;
        long id;
        try {
            app = context(fragment).getApplicationContext();
            // A null or non-Long id throws here and lands in the catch.
            id = (Long) call(group.getClass(), "getId", group, new Class<?>[0]);
        } catch (Exception e) {
            Log.e("GroupActions", "group", e);
            return;
        }
        new Thread(() -> {
            Object database = null;
            Class<?> room = null;
            boolean updated = false;
            try {
                // The database instance comes from getInstance on the class's static Companion
                // object.
                Object companion = loadClass(PREFIX + "database.SagerDatabase").getField("Companion").get(null);
                database = companion.getClass().getMethod("getInstance").invoke(companion);
                room = loadClass("androidx.room.RoomDatabase");
                // Once the transaction has begun, every path goes through endTransaction in the
                // finally block.
                room.getMethod("beginTransaction").invoke(database);
                try {
                    Object helper = room.getMethod("getOpenHelper").invoke(database);
                    Object writable = loadClass("androidx.sqlite.db.SupportSQLiteOpenHelper")
                            .getMethod("getWritableDatabase").invoke(helper);
                    // The name and id are bound as parameters (name at index 1, id at index 2), so
                    // the name text is never parsed as SQL.
                    Object statement = loadClass("androidx.sqlite.db.SupportSQLiteDatabase")
                            .getMethod("compileStatement", String.class)
                            .invoke(writable, "UPDATE proxy_groups SET name = ? WHERE id = ?");
                    // bindString, bindLong and close are declared on SupportSQLiteProgram and
                    // executeUpdateDelete on SupportSQLiteStatement, so each lookup uses the
                    // interface that declares it.
                    Class<?> program = loadClass("androidx.sqlite.db.SupportSQLiteProgram");
                    Class<?> compiled = loadClass("androidx.sqlite.db.SupportSQLiteStatement");
                    program.getMethod("bindString", int.class, String.class)
                            .invoke(statement, 1, name);
                    program.getMethod("bindLong", int.class, long.class)
                            .invoke(statement, 2, id);
                    // Success means exactly one row changed; an id that matches no row gives 0 and
                    // counts as a failure.
                    updated = ((Integer) compiled.getMethod("executeUpdateDelete")
                            .invoke(statement)) == 1;
                    program.getMethod("close").invoke(statement);
                    // Without setTransactionSuccessful, Room's endTransaction rolls the change
                    // back.
                    if (updated) room.getMethod("setTransactionSuccessful").invoke(database);
                } catch (Exception e) {
                    // Any failure while writing marks the rename as failed.
                    updated = false;
                    Log.e("GroupActions", "save", e);
                } finally {
                    try {
                        room.getMethod("endTransaction").invoke(database);
                    } catch (Exception e) {
                        // A failure to end the transaction also counts as not saved.
                        updated = false;
                        Log.e("GroupActions", "endTransaction", e);
                    }
                }
            } catch (Exception e) {
                // Reached when the database classes or instance cannot be loaded; updated then
                // stays false.
                Log.e("GroupActions", "save", e);
            }
            // Copied into an effectively final local so the posted lambda can read it.
            boolean saved = updated;
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the fragment detached meanwhile, there is no toast, no reload and no
                // switcher.
                if (attached(fragment)) {
                    Toast.makeText(app, pickText(saved ? "分组名称已更新" : "重命名失败，请重试",
                            saved ? "Group renamed" : "Could not rename group"), Toast.LENGTH_SHORT).show();
                    // The fragment reloads only on success; the group switcher reopens in both
                    // cases.
                    if (saved) fragmentCall(fragment, "reload", null);
                    fragmentCall(fragment, "showGroupSwitcher", null);
                }
            });
        }, "group-rename").start();
    }
}
