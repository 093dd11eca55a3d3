/*
 * Shows a searchable node picker for a routing card, in a MorphDialog opened from that card, and
 * saves the tapped node through the card itself. show builds the dialog with an empty list, then
 * loads the proxies and the card's current rule on the shared worker and posts them back to the
 * main thread, where they fill the list and run the filter. The card's private title field and its
 * private rule(Object) and save(long) methods are looked up by those exact names, so renaming them
 * in the card class breaks the picker at run time. The OPEN map ties each card to its open dialog
 * until the dialog is dismissed.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Searchable node picker for the AI routing cards, presented in a MorphDialog
 * that grows out of the tapped card. The card's rule lookup and save are
 * reached reflectively.
 */
public final class AiChooser {

    private static final ExecutorService WORKER = io.nekohasekai.sagernet.ktx.AsyncsKt.SHARED_EXECUTOR;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * One open picker per card, so a fast second tap does not stack a second
     * dialog. Weak keys so a dismissed card is released.
     */
    private static final java.util.WeakHashMap<View, Dialog> OPEN = new java.util.WeakHashMap<>();

    /**
     * Marks the thread as a daemon so that it does not keep the process alive.
     */
    private static Thread workerThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "routing-chooser");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Reads the public static Companion field of SagerDatabase and invokes the named no-argument
     * accessor on it, which returns a DAO object.
     */
    private static Object dao(String accessor) throws Exception {
        Class<?> database = Class.forName("io.nekohasekai.sagernet.database.SagerDatabase");
        Object companion = database.getField("Companion").get(null);
        Method method = companion.getClass().getMethod(accessor);
        return method.invoke(companion);
    }

    /**
     * getMethod finds only public methods, and types must equal the declared parameter types
     * exactly, or NoSuchMethodException is thrown.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        return method.invoke(target, args);
    }

    /**
     * getDeclaredField searches only the target's own class, not its superclasses; setAccessible
     * allows reading a private field.
     */
    private static String field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (String) field.get(target);
    }

    /**
     * One list row; id 0 is reserved for the entry that turns the rule off, and any other id is a
     * proxy id.
     */
    private static final class Entry {
        final long id;
        final String text;

        Entry(long id, String text) {
            this.id = id;
            this.text = text;
        }
    }

    public static void show(View card) {
        // Never stack a second picker on the same card.
        if (card == null || !card.isAttachedToWindow()) return;
        // Only a dialog that is still showing blocks the call; an entry whose dialog is no longer
        // showing is simply replaced below.
        Dialog existing = OPEN.get(card);
        if (existing != null && existing.isShowing()) return;

        final Context context = card.getContext();
        final String title;
        try {
            // If the title cannot be read, the method returns before a dialog exists, so OPEN
            // never gets an entry for this card.
            title = field(card, "title");
        } catch (Exception error) {
            android.util.Log.e("AiChooser", "title", error);
            return;
        }
        final Dialog dialog = new MorphDialog(context, card);
        OPEN.put(card, dialog);
        // Removing the entry on dismiss lets the next tap open a fresh picker.
        dialog.setOnDismissListener(d -> OPEN.remove(card));

        final LinearLayout body = UiComponents.column(context);
        UiComponents.panel(body);
        body.addView(UiComponents.title(context, title));

        final EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint("\u641c\u7d22\u8282\u70b9\u540d\u79f0");
        UiComponents.field(search);
        LinearLayout.LayoutParams searchParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchParams.topMargin = UiComponents.dp(context, 10);
        body.addView(search, searchParams);

        final TextView status = new TextView(context);
        status.setText("\u6b63\u5728\u8bfb\u53d6\u8282\u70b9\u2026");
        status.setTextSize(13);
        UiComponents.secondary(status);
        LinearLayout.LayoutParams statusParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = UiComponents.dp(context, 10);
        body.addView(status, statusParams);

        final ListView list = new ListView(context);
        list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        // Concrete list height: 46% of the screen, at least 100dp.
        int sheetHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.46f);
        LinearLayout.LayoutParams listParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(UiComponents.dp(context, 100), sheetHeight));
        listParams.topMargin = UiComponents.dp(context, 6);
        body.addView(list, listParams);

        final ArrayList<Entry> all = new ArrayList<>();
        final ArrayList<Entry> filtered = new ArrayList<>();
        // A one-element array so the lambdas below can change it after loading; it stays 0 until
        // the load result is posted.
        final long[] selected = {0L};
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return filtered.size(); }
            @Override public Object getItem(int position) { return filtered.get(position); }
            @Override public long getItemId(int position) { return filtered.get(position).id; }

            @Override
            public View getView(int position, View reuse, ViewGroup parent) {
                // Recycled rows are already styled, so only a newly created row gets its size and
                // choice style.
                TextView row = reuse instanceof TextView
                        ? (TextView) reuse : new TextView(context);
                if (reuse == null) {
                    row.setTextSize(15);
                    UiComponents.choice(row);
                }
                Entry entry = filtered.get(position);
                // The check mark follows the id, not the position, so it stays on the right row
                // after filtering.
                row.setText((entry.id == selected[0] ? "\u2713 " : "") + entry.text);
                return row;
            }
        };
        list.setAdapter(adapter);

        // The first entry (turn the rule off) always stays visible; the rest
        // are filtered on their labels.
        final Runnable filter = () -> {
            String query = search.getText().toString().trim()
                    .toLowerCase(java.util.Locale.ROOT);
            filtered.clear();
            // An empty query matches every label, because contains("") is true. Example: entries
            // off, "HK 1", "JP 2" with query "hk" keep off and "HK 1", and the count shown is 1.
            for (int i = 0; i < all.size(); i++) {
                Entry entry = all.get(i);
                if (i == 0 || entry.text.toLowerCase(java.util.Locale.ROOT)
                        .contains(query)) {
                    filtered.add(entry);
                }
            }
            adapter.notifyDataSetChanged();
            // A size of 1 or less means only the off entry is left, so the no-match text is shown;
            // the count leaves that entry out.
            status.setText(filtered.size() <= 1
                    ? "\u6ca1\u6709\u5339\u914d\u7684\u8282\u70b9"
                    : "\u8282\u70b9 " + (filtered.size() - 1) + " \u4e2a");
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the load arrives, all is empty; skipping the filter keeps the loading
                // text in the status line.
                if (!all.isEmpty()) filter.run();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        list.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes filtered, which is the list the adapter shows, so it maps to the
            // tapped row.
            Entry entry = filtered.get(position);
            try {
                // The dialog closes only if the reflective call returns; on failure it stays open
                // so the user can try again.
                Method save = card.getClass().getDeclaredMethod("save", long.class);
                save.setAccessible(true);
                save.invoke(card, entry.id);
                dialog.dismiss();
            } catch (Exception error) {
                android.util.Log.e("AiChooser", "save", error);
                Toast.makeText(context, "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5",
                        Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout actions = UiComponents.actions(context);
        TextView cancel = new TextView(context);
        cancel.setText("\u53d6\u6d88");
        cancel.setOnClickListener(v -> dialog.dismiss());
        UiComponents.addAction(actions, cancel);
        LinearLayout.LayoutParams actionsParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = UiComponents.dp(context, 10);
        body.addView(actions, actionsParams);

        dialog.setContentView(body);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background keeps the default dialog frame from showing around
            // the panel.
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        AppMotion.show(dialog);

        // The database reads run on the worker; all, filtered and selected are changed only in the
        // posted main-thread block.
        WORKER.execute(() -> {
            try {
                // Passes an empty type array so that getAll is looked up as a no-argument method.
                List<?> proxies = (List<?>) call(dao("getProxyDao"), "getAll", new Class[0]);
                Object rulesDao = dao("getRulesDao");
                Method rule = card.getClass().getDeclaredMethod("rule", Object.class);
                rule.setAccessible(true);
                // Calls the card's own lookup, which returns null when the rule does not exist
                // yet.
                Object aiRule = rule.invoke(card, rulesDao);
                // Outbound 0 stands for the rule being turned off. A disabled
                // rule must not make its previous outbound look active.
                long current = 0L;
                if (aiRule != null
                        && (Boolean) call(aiRule, "getEnabled", new Class[0])) {
                    current = ((Number) call(aiRule, "getOutbound", new Class[0])).longValue();
                }
                // A final copy, because the posted lambda cannot capture the reassigned current.
                final long selectedNow = current;
                ArrayList<Entry> loaded = new ArrayList<>();
                // The off entry is always first, because filter keeps index 0 whatever the query
                // is.
                loaded.add(new Entry(0L, "\u5173\u95ed" + title));
                for (Object proxy : proxies) {
                    loaded.add(new Entry(
                            ((Number) call(proxy, "getId", new Class[0])).longValue(),
                            String.valueOf(call(proxy, "displayName", new Class[0]))));
                }
                MAIN.post(() -> {
                    // A dialog closed during loading is left alone, so the result is dropped.
                    if (!dialog.isShowing()) return;
                    selected[0] = selectedNow;
                    all.clear();
                    all.addAll(loaded);
                    filter.run();
                });
            } catch (Exception error) {
                android.util.Log.e("AiChooser", "load", error);
                // On failure the list stays empty and the dialog stays open with an error status.
                MAIN.post(() -> {
                    if (dialog.isShowing()) {
                        status.setText("\u8bfb\u53d6\u8282\u70b9\u5931\u8d25\uff0c\u8bf7\u5173\u95ed\u540e\u91cd\u8bd5");
                    }
                });
            }
        });
    }
}
