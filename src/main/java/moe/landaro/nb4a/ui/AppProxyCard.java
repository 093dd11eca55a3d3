/*
 * Shows a dialog for per-app proxying, with a mode choice, search field, system-app switch,
 * multi-choice app list and action buttons. Installed apps are read on one background thread and
 * handed to the main thread, which fills apps and labels, gives the uid map to the selection and
 * refilters. filter derives visible, which backs the adapter, and syncChecks makes the list's
 * check marks match the selection. Each mode or selection change writes DataStore and marks it
 * dirty. A load runs again whenever the dialog regains window focus. Dismissing shuts the worker,
 * so later loads do nothing.
 */
package moe.landaro.nb4a.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import io.nekohasekai.sagernet.database.DataStore;
import io.nekohasekai.sagernet.ui.AppMotion;
import io.nekohasekai.sagernet.ui.DrawerAppearance;
import io.nekohasekai.sagernet.ui.JJGlassCapsule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppProxyCard {
    /**
     * The same permission that AppListPermission asks for.
     */
    private static final String PERMISSION = "com.android.permission.GET_INSTALLED_APPS";

    private final Activity activity;
    private final Dialog dialog;
    private final AppProxySelection selection;
    /**
     * The full sorted result of the last load, before search and system filtering.
     */
    private final List<ApplicationInfo> apps = new ArrayList<>();
    private final List<ApplicationInfo> visible = new ArrayList<>();
    private final Map<String, String> labels = new HashMap<>();
    /**
     * Ids are handed out when first asked for and kept for the dialog's life, so a package keeps
     * its id across filtering and reloads.
     */
    private final Map<String, Long> stableIds = new HashMap<>();
    private long nextStableId = 1;
    private final TextView status;
    private final EditText search;
    private final Switch showSystem;
    private final ListView list;
    /**
     * One thread, so loads run one at a time; it is shut down when the dialog is dismissed.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Touched only on the main thread: set in load and cleared in the posted result. It stops the
     * focus listener and the buttons from queuing overlapping loads.
     */
    private boolean loading;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return visible.size();
        }

        @Override
        public Object getItem(int position) {
            return visible.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Example: the first package asked for gets 1 and the next new one gets 2; asking
            // again for the first still returns 1.
            String packageName = visible.get(position).packageName;
            Long id = stableIds.get(packageName);
            if (id == null) {
                id = nextStableId++;
                stableIds.put(packageName, id);
            }
            return id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused only when they are rows of this type.
            AppProxyRow row = convertView instanceof AppProxyRow
                    ? (AppProxyRow) convertView
                    : new AppProxyRow(activity);
            ApplicationInfo info = visible.get(position);
            String label = labels.get(info.packageName);
            // Falls back to the package name when no label has been loaded for it.
            row.bind(label == null ? info.packageName : label, info.packageName,
                    selection.contains(info.packageName));
            return row;
        }
    };

    private AppProxyCard(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);
        // The stored value is the newline-separated package list that AppProxySelection parses and
        // saved rebuilds.
        selection = new AppProxySelection(DataStore.INSTANCE.getIndividual());

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText("分应用代理");
        title.setTextSize(18);
        title.setTextColor(Color.WHITE);
        content.addView(title);

        RadioGroup mode = new RadioGroup(activity);
        String[] modes = {"关闭", "仅代理选中应用", "绕过选中应用"};
        for (int i = 0; i < modes.length; i++) {
            RadioButton button = new RadioButton(activity);
            // Ids 1 to 3 are what check and the listener below use: 1 turns proxyApps off, 2 sets
            // proxyApps without bypass, and 3 sets both.
            button.setId(i + 1);
            button.setText(modes[i]);
            button.setTextColor(Color.WHITE);
            mode.addView(button);
        }
        // Set before the listener is attached, so opening the dialog does not write DataStore or
        // mark it dirty.
        mode.check(!DataStore.INSTANCE.getProxyApps() ? 1
                : !DataStore.INSTANCE.getBypass() ? 2 : 3);
        mode.setOnCheckedChangeListener((group, id) -> {
            DataStore.INSTANCE.setProxyApps(id != 1);
            // Choosing id 1 leaves bypass untouched, so the stored bypass value is kept while
            // proxying is off.
            if (id != 1) DataStore.INSTANCE.setBypass(id == 3);
            DataStore.INSTANCE.setDirty(true);
        });
        content.addView(mode);

        search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(0xffb8b8c0);
        search.setHint("搜索应用名称或包名");
        content.addView(search);

        showSystem = new Switch(activity);
        showSystem.setText("显示系统应用");
        showSystem.setTextColor(Color.WHITE);
        showSystem.setOnCheckedChangeListener((button, checked) -> filter());
        content.addView(showSystem);

        status = new TextView(activity);
        status.setTextColor(0xffb8b8c0);
        content.addView(status);

        list = new ListView(activity);
        // Rows are Checkable, so ListView toggles the tapped row's mark itself. With items not
        // focusable, a tap reaches the item click listener rather than a child view.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setItemsCanFocus(false);
        DrawerAppearance.managedList(list);
        list.setAdapter(adapter);
        // The list has a fixed height of 230 dp and scrolls inside the card.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(230 * density));
        content.addView(list, listParams);
        list.setOnItemClickListener((parent, clicked, position, id) -> {
            // AppProxyRow.bind stores the package name as the tag; a view without one is ignored.
            Object tag = clicked.getTag();
            if (!(tag instanceof String)) return;
            String packageName = (String) tag;
            // A toggle can change several packages that share a uid, so the whole set is saved and
            // syncChecks corrects every visible row, not just the tapped one.
            selection.toggle(packageName);
            DataStore.INSTANCE.setIndividual(selection.saved());
            DataStore.INSTANCE.setDirty(true);
            syncChecks();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        LinearLayout actions = new LinearLayout(activity);
        TextView authorize = action("授权 / 刷新", pad);
        // When the permission is granted, this reloads the list. Otherwise it opens this app's
        // settings page, and the focus listener reloads once the dialog regains focus.
        authorize.setOnClickListener(v -> {
            if (activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                load();
                return;
            }
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        });
        TextView clear = action("清空", pad);
        // The refilter matters because selected system apps stay visible while system apps are
        // hidden, and clearing may remove them.
        clear.setOnClickListener(v -> {
            selection.clear();
            DataStore.INSTANCE.setIndividual("");
            DataStore.INSTANCE.setDirty(true);
            filter();
        });
        TextView done = action("完成", pad);
        done.setOnClickListener(v -> dialog.dismiss());
        actions.addView(authorize);
        actions.addView(clear);
        actions.addView(done);
        content.addView(actions);

        JJGlassCapsule card = new JJGlassCapsule(activity);
        card.setCornerRadiusDp(22);
        card.setFrostVeil(0.70f);
        card.setFrostVeilColor(Color.TRANSPARENT);
        card.addView(content);
        dialog.setContentView(card);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(0.22f);
        DrawerDialogLayout.apply(dialog.getWindow(), activity);
        // After shutdown, load returns early; a load already running may still post, and the
        // isShowing check drops its results.
        dialog.setOnDismissListener(ignored -> worker.shutdownNow());
        AppMotion.show(dialog);
        // Returning from the settings page or the permission prompt gives the dialog focus back,
        // which starts a reload.
        card.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
            if (focused && dialog.isShowing()) load();
        });
        // Runs before the permission request, so a restricted first listing is shown with its
        // hint; a reload follows when the dialog regains focus.
        load();
        try {
            PermissionInfo info = activity.getPackageManager().getPermissionInfo(PERMISSION, 0);
            if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                    == PermissionInfo.PROTECTION_DANGEROUS
                    && activity.checkSelfPermission(PERMISSION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Uses 7194, not AppListPermission's 7195, so AppListPermission.result ignores
                // this result if it is passed there.
                activity.requestPermissions(new String[]{PERMISSION}, 7194);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Walks ContextWrapper base contexts until it finds an Activity. It stops if a wrapper returns
     * itself, and does nothing if no Activity is found. The constructor shows the dialog, so the
     * instance is not kept.
     */
    public static void open(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context next = ((ContextWrapper) context).getBaseContext();
            if (next == context) return;
            context = next;
        }
        if (context instanceof Activity) new AppProxyCard((Activity) context);
    }

    /**
     * The horizontal padding is half the vertical; pad 48 px gives 24 px at the sides and 48 px at
     * the top and bottom.
     */
    private TextView action(String text, int padding) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(padding / 2, padding, padding / 2, padding);
        return view;
    }

    private void load() {
        if (loading || worker.isShutdown()) return;
        loading = true;
        status.setText("正在读取应用列表…");
        worker.execute(() -> {
            List<ApplicationInfo> loaded = new ArrayList<>();
            Map<String, String> loadedLabels = new HashMap<>();
            // Cleared only after listing, labelling and sorting all succeed; any exception keeps
            // this message.
            String error = "无法读取应用列表，请授权后刷新";
            try {
                loaded.addAll(activity.getPackageManager()
                        .getInstalledApplications(0));
                for (ApplicationInfo info : loaded) {
                    loadedLabels.put(info.packageName,
                            String.valueOf(info.loadLabel(activity.getPackageManager())));
                }
                // Sorted by label, ignoring case; each label was stored in the loop above.
                loaded.sort((left, right) -> loadedLabels.get(left.packageName)
                        .compareToIgnoreCase(loadedLabels.get(right.packageName)));
                error = null;
            } catch (Exception exception) {
            }
            final String finalError = error;
            // Views, maps and the loading flag are changed only on the main thread, so results are
            // posted there.
            new Handler(Looper.getMainLooper()).post(() -> {
                loading = false;
                // Results arriving after dismissal are dropped; loading was reset first.
                if (!dialog.isShowing()) return;
                apps.clear();
                apps.addAll(loaded);
                labels.clear();
                labels.putAll(loadedLabels);
                Map<String, Integer> applicationUids = new HashMap<>();
                for (ApplicationInfo app : apps) applicationUids.put(app.packageName, app.uid);
                // Gives the selection the uid of each listed package so toggle can group packages
                // that share a uid.
                selection.applications(applicationUids);
                filter();
                // A listing with zero or one entry is treated as restricted. This message replaces
                // the count that filter just wrote.
                if (finalError != null || apps.size() <= 1) {
                    status.setText(finalError != null
                            ? finalError
                            : "读取应用列表受限，请点授权 / 刷新并开启应用列表权限");
                }
            });
        });
    }

    private void filter() {
        visible.clear();
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        for (ApplicationInfo info : apps) {
            // Hidden system apps stay listed while selected, so they can still be unselected.
            if (!showSystem.isChecked()
                    && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && !selection.contains(info.packageName)) {
                continue;
            }
            String label = labels.get(info.packageName);
            if (label == null) label = info.packageName;
            // The query is trimmed and lowercased, then matched against the label and package name
            // joined by a space. For example, "notes" matches the label "Notes" or the package
            // "com.example.notes".
            if (!query.isEmpty() && !(label + " " + info.packageName).toLowerCase(Locale.ROOT)
                    .contains(query)) {
                continue;
            }
            visible.add(info);
        }
        // Positions change on every filter, so old marks are cleared before syncChecks sets them
        // again from the selection.
        list.clearChoices();
        adapter.notifyDataSetChanged();
        syncChecks();
    }

    /**
     * Only rows whose mark differs are changed. The selected count can include packages that are
     * hidden or not installed.
     */
    private void syncChecks() {
        for (int i = 0; i < visible.size(); i++) {
            boolean checked = selection.contains(visible.get(i).packageName);
            if (list.isItemChecked(i) != checked) list.setItemChecked(i, checked);
        }
        status.setText("应用 " + visible.size() + " 个 · 已选 " + selection.size() + " 个");
    }

}
