/*
 * Adds a per-node action menu (pin, edit, export, delete), pin badges and pinned-first ordering,
 * reaching the app's own classes through reflection. Pin state is kept as booleans in the private
 * "node-pins" preferences under "node-" plus the node id. show() opens a menu dialog whose rows
 * lead to a confirmation dialog, the edit form or the owner's delete flow. An edit writes public
 * fields on the node's bean, stores it back into the entity, persists it through the proxy DAO,
 * reads it back and toasts the stored port. The owner object must provide requireContext and
 * refreshList, and must declare confirmDeleteNode itself.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NodeActions {
    /**
     * Set by saveNode from the bean read back from the database, so the save toast shows the
     * stored port rather than the text typed in.
     */
    private static String lastSavedPort = "";

    /**
     * Looks up only public methods, including inherited ones, whose parameter types match exactly.
     * Failures inside the target come back wrapped in InvocationTargetException, which is why the
     * error handlers below read getCause().
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        return target.getClass().getMethod(name, types).invoke(target, args);
    }

    /**
     * Calls the static getApp method, so the receiver passed to invoke is null.
     */
    private static Context app() throws Exception {
        return (Context) Class.forName("io.nekohasekai.sagernet.ktx.UtilsKt").getMethod("getApp").invoke(null);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("node-pins", Context.MODE_PRIVATE);
    }

    private static long id(Object entity) throws Exception {
        return (Long) call(entity, "getId", new Class<?>[0]);
    }

    /**
     * Example: an entity with id 42 gets the key "node-42".
     */
    private static String key(Object entity) throws Exception {
        return "node-" + id(entity);
    }

    /**
     * Any reflection or preference failure is logged and the fallback is returned unchanged, so a
     * broken lookup only hides the pin badge.
     */
    public static CharSequence subtitle(Object entity, CharSequence fallback) {
        try {
            return preferences(app()).getBoolean(key(entity), false) ? "已置顶 · " + fallback : fallback;
        } catch (Exception error) {
            Log.e("NodeActions", "Cannot read pin badge", error);
            return fallback;
        }
    }

    /**
     * Works on a copy, so the caller's list is never reordered. Collections.sort is stable, so
     * nodes keep their relative order inside the pinned and unpinned groups. Example: [A, B*, C,
     * D*] with * pinned becomes [B*, D*, A, C]. A lookup failure inside the comparator is rethrown
     * unchecked, caught below, and the original list is returned.
     */
    public static List<?> sort(List<?> profiles) {
        try {
            SharedPreferences preferences = preferences(app());
            List<Object> result = new ArrayList<>(profiles);
            Collections.sort(result, (first, second) -> {
                try {
                    // The arguments are swapped (second before first), so true sorts ahead of
                    // false and pinned nodes come first.
                    return Boolean.compare(preferences.getBoolean(key(second), false),
                            preferences.getBoolean(key(first), false));
                } catch (Exception error) {
                    throw new IllegalStateException(error);
                }
            });
            return result;
        } catch (Exception error) {
            Log.e("NodeActions", "Cannot sort pinned nodes", error);
            return profiles;
        }
    }

    public static void show(Object owner, Object entity) {
        try {
            Context context = (Context) call(owner, "requireContext", new Class<?>[0]);
            String name = (String) call(entity, "displayName", new Class<?>[0]);
            // The pin state is read once when the menu opens, so the label and the toggled value
            // both come from that snapshot.
            boolean pinned = preferences(context).getBoolean(key(entity), false);
            Dialog dialog = new Dialog(context);
            LinearLayout panel = column(context, name);
            // Each row dismisses the menu before opening the next dialog, so only one dialog is on
            // screen at a time.
            row(panel, pinned ? "取消置顶" : "置顶", () -> {
                dialog.dismiss();
                confirm(context, pinned ? "取消置顶" : "置顶", name, () -> pin(owner, entity, context, !pinned));
            });
            row(panel, "编辑", () -> {
                dialog.dismiss();
                edit(owner, entity, context);
            });
            row(panel, "导出", () -> {
                dialog.dismiss();
                confirm(context, "导出", "导出“" + name + "”的节点链接并选择分享方式？", () -> export(context, entity));
            });
            row(panel, "删除", () -> {
                dialog.dismiss();
                deleteConfirm(owner, entity);
            });
            row(panel, "取消", dialog::dismiss);
            open(dialog, panel);
        } catch (Exception error) {
            Log.e("NodeActions", "Cannot show node actions", error);
        }
    }
    private static LinearLayout column(Context context, String title) {
        LinearLayout panel = UiComponents.column(context);
        UiComponents.panel(panel);
        panel.addView(UiComponents.title(context, title));
        return panel;
    }

    private static void row(LinearLayout panel, String text, Runnable action) {
        TextView row = new TextView(panel.getContext());
        row.setText(text);
        row.setClickable(true);
        row.setFocusable(true);
        UiComponents.choice(row);
        row.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiComponents.dp(panel.getContext(), 8);
        panel.addView(row, params);
    }

    /**
     * The window is adjusted only after show(), and only when getWindow() is non-null. Width is
     * min(420dp, screen width − 40dp), raised to at least 200dp. Example: on a 360dp screen
     * min(420, 320) gives 320dp; on a 220dp screen min(420, 180) gives 180, which is raised to
     * 200dp.
     */
    private static void open(Dialog dialog, LinearLayout panel) {
        dialog.setContentView(panel);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int width = Math.min(UiComponents.dp(panel.getContext(), 420),
                    panel.getResources().getDisplayMetrics().widthPixels - UiComponents.dp(panel.getContext(), 40));
            dialog.getWindow().setLayout(Math.max(UiComponents.dp(panel.getContext(), 200), width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds a titled dialog with the message and two buttons. The confirm button dismisses before
     * running the callback, so the callback can open its own dialog or toast.
     */
    private static void confirm(Context context, String action, String message, Runnable onConfirm) {
        Dialog dialog = new Dialog(context);
        LinearLayout panel = column(context, "确认" + action);
        TextView body = new TextView(context);
        body.setText(message);
        body.setPadding(0, UiComponents.dp(context, 12), 0, UiComponents.dp(context, 12));
        UiComponents.text(body);
        panel.addView(body);
        LinearLayout actions = UiComponents.actions(context);
        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setOnClickListener(v -> dialog.dismiss());
        UiComponents.addAction(actions, cancel);
        TextView confirm = new TextView(context);
        confirm.setText(action);
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            onConfirm.run();
        });
        UiComponents.addAction(actions, confirm);
        panel.addView(actions);
        open(dialog, panel);
    }

    /**
     * getDeclaredMethod searches only the owner's exact runtime class, with the entity's exact
     * runtime class as the parameter type, so an inherited or differently typed confirmDeleteNode
     * is not found and the failure is only logged. setAccessible lets a private method be called.
     */
    private static void deleteConfirm(Object owner, Object entity) {
        try {
            Method delete = owner.getClass().getDeclaredMethod("confirmDeleteNode", entity.getClass());
            delete.setAccessible(true);
            delete.invoke(owner, entity);
        } catch (Exception error) {
            Log.e("NodeActions", "Cannot confirm node deletion", error);
        }
    }

    private static void pin(Object owner, Object entity, Context context, boolean value) {
        try {
            // commit() writes synchronously and returns false on failure; that case is turned into
            // an exception so the user sees the failure toast, and the list is not refreshed.
            if (!preferences(context).edit().putBoolean(key(entity), value).commit()) {
                throw new IllegalStateException("无法保存置顶状态");
            }
            call(owner, "refreshList", new Class<?>[0]);
            Toast.makeText(context, value ? "已置顶" : "已取消置顶", Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            Toast.makeText(context, "置顶操作失败", Toast.LENGTH_LONG).show();
            Log.e("NodeActions", "Pin failed", error);
        }
    }

    /**
     * The form is prefilled from the bean's public fields; a password row is added only when the
     * bean has a password field.
     */
    private static void edit(Object owner, Object entity, Context context) {
        try {
            Object bean = call(entity, "requireBean", new Class<?>[0]);
            Dialog dialog = new Dialog(context);
            LinearLayout panel = column(context, "编辑节点");
            EditText name = field(context, panel, "备注名", str(getField(bean, "name")));
            EditText address = field(context, panel, "服务器地址", str(getField(bean, "serverAddress")));
            EditText port = field(context, panel, "端口", str(getField(bean, "serverPort")));
            EditText password = hasField(bean, "password") ? field(context, panel, "密码", str(getField(bean, "password"))) : null;
            LinearLayout actions = UiComponents.actions(context);
            TextView cancel = new TextView(context);
            cancel.setText("取消");
            UiComponents.addAction(actions, cancel);
            cancel.setOnClickListener(v -> dialog.dismiss());
            TextView save = new TextView(context);
            save.setText("保存");
            UiComponents.addAction(actions, save);
            save.setOnClickListener(v -> {
                try {
                    String nameValue = name.getText().toString().trim();
                    String addressValue = address.getText().toString().trim();
                    // Address and port are trimmed; the password is stored exactly as typed. Each
                    // rejection throws IllegalStateException, whose message the catch below shows
                    // directly. Example: "70000" parses but fails the 1..65535 check.
                    if (addressValue.isEmpty()) {
                        throw new IllegalStateException("服务器地址不能为空");
                    }
                    int portValue;
                    try {
                        portValue = Integer.parseInt(port.getText().toString().trim());
                    } catch (NumberFormatException ignored) {
                        throw new IllegalStateException("端口必须是数字");
                    }
                    if (portValue <= 0 || portValue > 65535) {
                        throw new IllegalStateException("端口超出范围");
                    }
                    // Fields are set on the bean only after every check passes, so invalid input
                    // leaves the bean untouched.
                    setField(bean, "name", nameValue);
                    setField(bean, "serverAddress", addressValue);
                    setField(bean, "serverPort", portValue);
                    if (password != null) {
                        setField(bean, "password", password.getText().toString());
                    }
                    call(entity, "putBean", new Class<?>[]{Class.forName("io.nekohasekai.sagernet.fmt.AbstractBean")}, bean);
                    saveNode(entity);
                    call(owner, "refreshList", new Class<?>[0]);
                    // Dismissed only after saving, reading back and refreshing succeed, so any
                    // failure keeps the form open for correction.
                    dialog.dismiss();
                    Toast.makeText(context, "已保存 · 端口 " + NodeActions.lastSavedPort, Toast.LENGTH_SHORT).show();
                } catch (Exception error) {
                    // Validation errors and exceptions with no cause show their own message;
                    // reflective failures show their cause's message instead.
                    String reason = error instanceof IllegalStateException || error.getCause() == null
                            ? error.getMessage() : error.getCause().getMessage();
                    Toast.makeText(context, "保存失败" + (reason == null ? "" : "：" + reason), Toast.LENGTH_LONG).show();
                    Log.e("NodeActions", "Save node failed", error);
                }
            });
            panel.addView(actions);
            open(dialog, panel);
        } catch (Exception error) {
            String reason = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
            Toast.makeText(context, "无法编辑此节点" + (reason == null ? "" : "：" + reason), Toast.LENGTH_LONG).show();
            Log.e("NodeActions", "Edit failed", error);
        }
    }

    /**
     * Returns null both when no public field has this name and when the field holds null, so
     * callers cannot tell the two apart; str() shows both as an empty string.
     */
    private static Object getField(Object target, String name) throws Exception {
        for (Class<?> cursor = target.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            try {
                return cursor.getField(name).get(target);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static boolean hasField(Object target, String name) {
        for (Class<?> cursor = target.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            try {
                cursor.getField(name);
                return true;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return false;
    }

    /**
     * Field.set unboxes values for primitive fields, so the Integer port can be stored in an int
     * field. A missing field raises IllegalStateException, and its message reaches the save toast.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        for (Class<?> cursor = target.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            try {
                cursor.getField(name).set(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalStateException("字段不可写：" + name);
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static EditText field(Context context, LinearLayout panel, String label, String value) {
        TextView text = new TextView(context);
        text.setText(label);
        UiComponents.secondary(text);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = UiComponents.dp(context, 10);
        panel.addView(text, labelParams);
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(value);
        UiComponents.field(input);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiComponents.dp(context, 4);
        panel.addView(input, params);
        return input;
    }

    /**
     * Reads the Companion field of the SagerDatabase class to get the proxy DAO, then scans its
     * public one-argument updateProxy methods by parameter type. The single-entity form is
     * preferred, then List, then array. The entity is read back by id, and lastSavedPort changes
     * only when that read-back bean has a non-null port.
     */
    private static void saveNode(Object entity) throws Exception {
        Field companion = Class.forName("io.nekohasekai.sagernet.database.SagerDatabase").getField("Companion");
        Object database = companion.get(null);
        Object dao = call(database, "getProxyDao", new Class<?>[0]);
        Method single = null;
        Method list = null;
        Method array = null;
        for (Method candidate : dao.getClass().getMethods()) {
            if (!"updateProxy".equals(candidate.getName()) || candidate.getParameterCount() != 1) {
                continue;
            }
            Class<?> type = candidate.getParameterTypes()[0];
            if (type == List.class) {
                list = candidate;
            } else if (type.isArray()) {
                array = candidate;
            } else {
                single = candidate;
            }
        }
        if (single != null) {
            single.setAccessible(true);
            single.invoke(dao, entity);
        } else if (list != null) {
            list.setAccessible(true);
            list.invoke(dao, Collections.singletonList(entity));
        } else if (array != null) {
            // A one-element array of the parameter's component type is built, because invoke needs
            // an array of the exact declared type.
            Class<?> element = array.getParameterTypes()[0].getComponentType();
            Object values = Array.newInstance(element, 1);
            Array.set(values, 0, entity);
            array.setAccessible(true);
            array.invoke(dao, values);
        } else {
            throw new IllegalStateException("找不到可用的节点更新接口");
        }
        notifyUpdate(entity);
        Object stored = call(dao, "getById", new Class<?>[]{long.class}, id(entity));
        if (stored == null) {
            throw new IllegalStateException("保存后未能读回节点");
        }
        Object bean = call(stored, "requireBean", new Class<?>[0]);
        Object port = getField(bean, "serverPort");
        if (port == null) {
            throw new IllegalStateException("数据库里端口为空");
        }
        lastSavedPort = String.valueOf(port);
    }

    /**
     * updateProfile is looked up with a trailing Continuation parameter and invoked with null for
     * it.
     */
    private static void notifyUpdate(Object entity) {
        try {
            Class<?> manager = Class.forName("io.nekohasekai.sagernet.database.ProfileManager");
            Object instance = manager.getField("INSTANCE").get(null);
            Method update = manager.getMethod("updateProfile",
                    Class.forName("io.nekohasekai.sagernet.database.ProxyEntity"),
                    Class.forName("kotlin.coroutines.Continuation"));
            update.setAccessible(true);
            update.invoke(instance, entity, null);
        } catch (Throwable throwable) {
            // Best effort; failures are ignored.
        }
    }

    /**
     * Unlike a direct setAccessible call, this swallows any exception it throws.
     */
    private static void setAccessible(Method method, boolean accessible) {
        try {
            method.setAccessible(accessible);
        } catch (Exception ignored) {
        }
    }

    /**
     * Asks the entity for its settings Intent; a null intent is turned into an exception so the
     * user gets a toast with the reason.
     */
    private static void openSettings(Context context, Object entity) {
        try {
            Intent intent = (Intent) call(entity, "settingIntent",
                    new Class<?>[]{Context.class, boolean.class}, context, false);
            if (intent == null) {
                throw new IllegalStateException("该节点没有可编辑的设置页");
            }
            context.startActivity(intent);
        } catch (Exception error) {
            String reason = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
            Toast.makeText(context, "无法打开编辑页面" + (reason == null ? "" : "：" + reason), Toast.LENGTH_LONG).show();
            Log.e("NodeActions", "Open settings failed", error);
        }
    }

    /**
     * A null or blank link counts as unsupported. The link is shared as plain text with the node's
     * display name as subject, through a chooser titled for export.
     */
    private static void export(Context context, Object entity) {
        try {
            String link = (String) call(entity, "toStdLink", new Class<?>[]{boolean.class}, false);
            if (link == null || link.trim().isEmpty()) {
                throw new IllegalStateException("节点不支持链接导出");
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, link);
            intent.putExtra(Intent.EXTRA_SUBJECT, (String) call(entity, "displayName", new Class<?>[0]));
            context.startActivity(Intent.createChooser(intent, "导出节点"));
        } catch (Exception error) {
            Toast.makeText(context, "无法导出此节点", Toast.LENGTH_LONG).show();
            Log.e("NodeActions", "Export failed", error);
        }
    }
}
