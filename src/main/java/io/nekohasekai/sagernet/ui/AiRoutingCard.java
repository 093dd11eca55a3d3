/*
 * Builds a card view for one named routing rule and keeps that rule in the rules DAO up to date
 * through reflective calls. Creating or attaching the card runs refresh on the shared worker,
 * which rewrites the domain list of an existing enabled rule when it differs. A tap opens
 * AiChooser, which calls back into rule and save; save checks the chosen proxy, creates or updates
 * the rule, moves it ahead of the other rules, then posts a refresh and a toast. choose and
 * showNodeDialog form a second picker path that loads the nodes on the worker and builds a glass
 * dialog on the main thread. visibleRules is a static filter that removes both internal rules from
 * a list.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ktx.AsyncsKt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

// Card for one of the two built-in named routing rules (main AI domains or
// Telegram). Tapping it opens a node picker; the chosen node becomes the rule's
// outbound. Changes take effect after reconnecting. Rule write failures are
// reported to the user.
public final class AiRoutingCard extends LinearLayout {

    /**
     * ruleName is the only key that identifies the rule in the database. rule, save and
     * visibleRules all match it by exact string equality, so changing these constants leaves
     * previously stored rules unmatched.
     */
    private final String ruleName;
    /**
     * Read by AiChooser through reflection under the field name title; it is used as the picker
     * heading and the off entry's label.
     */
    private final String title;
    /**
     * The domain list written into the rule on every save, and compared against the stored one in
     * refresh.
     */
    private final String domains;
    private final boolean telegram;
    /**
     * Used to post worker results back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // Shared worker for the database queries below.
    private static final ExecutorService WORKER = AsyncsKt.SHARED_EXECUTOR;

    public AiRoutingCard(Context context) {
        // The one-argument form builds the AI card.
        this(context, false);
    }

    public AiRoutingCard(Context context, boolean telegram) {
        super(context);
        this.telegram = telegram;
        ruleName = telegram
                ? "\u6668\u661f \u00b7 Telegram \u7edf\u4e00\u5206\u6d41"
                : "\u6668\u661f \u00b7 \u4e3b\u6d41 AI \u805a\u5408\u5206\u6d41";
        title = telegram ? "Telegram\u5206\u6d41" : "AI\u5206\u6d41";
        domains = telegram ? TelegramRouting.domains() : AiRoutingDomains.rules();
        setId(R.id.item_jj_root);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.bg_jj_card);
        // Example: 14dp at density 2.75 is 38.5, which rounds to 39px.
        int pad = Math.round(14 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        // Header row: name and arrow, then a one-line hint.
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(context);
        name.setText(telegram ? "Telegram" : "AI \u5206\u6d41");
        name.setTextSize(15);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setIncludeFontPadding(false);
        UiComponents.text(name);
        header.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView arrow = new TextView(context);
        arrow.setText("\u2197");
        arrow.setTextSize(17);
        UiComponents.secondary(arrow);
        header.addView(arrow, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView hint = new TextView(context);
        hint.setText(telegram
                ? "\u6d88\u606f\u4e0e\u901a\u8bdd\u5206\u6d41"
                : "\u4e3a AI \u72ec\u7acb\u9009\u62e9\u8282\u70b9");
        hint.setTextSize(11);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        hint.setIncludeFontPadding(false);
        UiComponents.secondary(hint);
        LayoutParams hintParams = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = UiComponents.dp(context, 8);
        addView(hint, hintParams);

        setClickable(true);
        setFocusable(true);
        // The picker reads this card's title, rule and save by reflection, so this instance is
        // what it receives.
        setOnClickListener(clicked -> AiChooser.show(this));
        // Runs once at construction and again on every attach through onAttachedToWindow.
        refresh();
    }

    private TextView addText(String text, int size, boolean bold) {
        TextView view = new TextView(getContext());
        // Picks a name or subtitle id from the bold flag, together with a dark or grey color.
        view.setId(bold ? R.id.item_jj_name : R.id.item_jj_subtitle);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(bold ? 0xff141416 : 0xff8a8a92);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 5, 0, 5);
        addView(view, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /**
     * Calls the named no-argument accessor on SagerDatabase's static Companion object to get a
     * DAO.
     */
    private static Object dao(String accessor) throws Exception {
        Class<?> database = Class.forName("io.nekohasekai.sagernet.database.SagerDatabase");
        Object companion = database.getField("Companion").get(null);
        Method method = companion.getClass().getMethod(accessor);
        return method.invoke(companion);
    }

    /**
     * Looks up only public methods whose parameter types exactly equal types.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... values) throws Exception {
        Method method = target.getClass().getMethod(name, types);
        return method.invoke(target, values);
    }

    /**
     * Returns the first rule whose name equals ruleName, or null when there is none. Runs
     * database queries, so its callers here all run on the worker.
     */
    private Object rule(Object rulesDao) throws Exception {
        // A linear scan of every rule; if several share the name, only the first is returned.
        List<?> all = (List<?>) call(rulesDao, "allRules", new Class[0]);
        for (Object candidate : all) {
            if (ruleName.equals(call(candidate, "getName", new Class[0]))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Hides both internal rules (AI and Telegram) from the generic routing
     * list; they are managed through their own cards.
     */
    public static List<?> visibleRules(List<?> rules) {
        // The two literals must stay equal to the two values ruleName can take. A failed name
        // lookup throws instead of letting an internal rule slip into the list.
        List<Object> visible = new ArrayList<>();
        for (Object rule : rules) {
            try {
                // The cast also fails if getName returns something other than a String, and that
                // failure is thrown like a lookup failure.
                String name = (String) call(rule, "getName", new Class[0]);
                if ("\u6668\u661f \u00b7 \u4e3b\u6d41 AI \u805a\u5408\u5206\u6d41"
                        .equals(name)) continue;
                if ("\u6668\u661f \u00b7 Telegram \u7edf\u4e00\u5206\u6d41"
                        .equals(name)) continue;
            } catch (Exception error) {
                // The whole call fails, so callers never receive a partly filtered list.
                throw new IllegalStateException(
                        "Cannot filter internal AI rule", error);
            }
            visible.add(rule);
        }
        return visible;
    }

    private void refresh() {
        WORKER.execute(() -> {
            try {
                Object rulesDao = dao("getRulesDao");
                Object aiRule = rule(rulesDao);
                // Stops without writing when there is no rule, the rule is off, or its domains
                // already match, so an unchanged rule is never rewritten.
                if (aiRule == null
                        || !((Boolean) call(aiRule, "getEnabled", new Class[0]))
                        || domains.equals(call(aiRule,
                        "getDomains", new Class[0]))) {
                    return;
                }
                // Bring the enabled rule's domain list up to date.
                call(aiRule, "setDomains", new Class[]{String.class}, domains);
                // Fetches the DAO again and updates with the entity's own runtime class as the
                // parameter type.
                call(dao("getRulesDao"), "updateRule",
                        new Class[]{aiRule.getClass()}, aiRule);
            } catch (Exception error) {
                // Only logged; the card shows nothing to the user for this failure.
                android.util.Log.e("AiRoutingCard",
                        "Cannot refresh AI routing rule", error);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching runs refresh again so a re-attached card picks up a domain list that has
        // changed.
        refresh();
    }

    private void choose() {
        WORKER.execute(() -> {
            try {
                Object proxyDao = dao("getProxyDao");
                List<?> proxies = (List<?>) call(proxyDao, "getAll",
                        new Class[0]);
                List<Long> ids = new ArrayList<>();
                List<String> names = new ArrayList<>();
                // Stays 0 when the rule is missing or disabled, so the off entry then gets the
                // check mark.
                long selected = 0;
                Object aiRule = rule(dao("getRulesDao"));
                if (aiRule != null
                        && (Boolean) call(aiRule, "getEnabled", new Class[0])) {
                    // The result is cast to Long, so getOutbound has to return a boxed Long here.
                    selected = (Long) call(aiRule, "getOutbound", new Class[0]);
                }
                // 0 stands for turning the rule off.
                ids.add(0L);
                // ids and names are parallel lists: index i of one describes the same row as index
                // i of the other.
                names.add((selected == 0 ? "\u2713 " : "") + "\u5173\u95ed" + title);
                for (Object proxy : proxies) {
                    ids.add((Long) call(proxy, "getId", new Class[0]));
                    // Compares the id just added with selected to decide whether this proxy's
                    // label gets the check mark.
                    names.add((ids.get(ids.size() - 1) == selected ? "\u2713 " : "") +
                            call(proxy, "displayName", new Class[0]));
                }
                main.post(() -> {
                    // A card removed while loading shows no dialog.
                    if (!isAttachedToWindow()) return;
                    showNodeDialog(ids, names);
                });
            } catch (Exception error) {
                // Load errors show a toast only and are not logged.
                main.post(() -> Toast.makeText(getContext(),
                        "\u65e0\u6cd5\u8bfb\u53d6\u8282\u70b9\u5217\u8868", Toast.LENGTH_LONG).show());
            }
        });
    }

    private void save(long outbound) {
        WORKER.execute(() -> {
            try {
                Object rulesDao = dao("getRulesDao");
                // Any positive outbound has to match an existing proxy; throwing here leaves the
                // stored rule untouched and shows the failure toast.
                if (outbound > 0) {
                    Object proxy = call(dao("getProxyDao"), "getById",
                            new Class[]{long.class}, outbound);
                    if (proxy == null) {
                        throw new IllegalStateException(
                                "Selected proxy no longer exists");
                    }
                }
                Object aiRule = rule(rulesDao);
                boolean create = aiRule == null;
                // With no stored rule, choosing off has nothing to write, so only a refresh runs.
                if (create && outbound == 0) {
                    refresh();
                    return;
                }
                if (create) {
                    Class<?> type = Class.forName(
                            "io.nekohasekai.sagernet.database.RuleEntity");
                    aiRule = type.getConstructor().newInstance();
                }
                // Name and domains are rewritten on every save, so an existing rule also gets the
                // current domain list.
                call(aiRule, "setName", new Class[]{String.class}, ruleName);
                call(aiRule, "setDomains", new Class[]{String.class}, domains);
                call(aiRule, "setOutbound", new Class[]{long.class}, outbound);
                // Choosing 0 keeps the rule but disables it, with outbound 0.
                call(aiRule, "setEnabled", new Class[]{boolean.class},
                        outbound > 0);
                List<?> others = (List<?>) call(rulesDao, "allRules",
                        new Class[0]);
                // Starts at 0 and skips this rule itself. Example: other orders 3 and -2 give -2,
                // so nextOrder is -3; with no other rules nextOrder is -1.
                long minimumOrder = 0;
                for (Object other : others) {
                    if (ruleName.equals(call(other, "getName", new Class[0]))) {
                        continue;
                    }
                    minimumOrder = Math.min(minimumOrder,
                            (Long) call(other, "getUserOrder", new Class[0]));
                }
                // Place the rule ahead of all other rules.
                long nextOrder = minimumOrder == Long.MIN_VALUE
                        ? minimumOrder : minimumOrder - 1;
                call(aiRule, "setUserOrder", new Class[]{long.class}, nextOrder);
                // The parameter type is the RuleEntity class itself, which createRule and
                // updateRule must declare.
                call(rulesDao, create ? "createRule" : "updateRule",
                        new Class[]{Class.forName(
                                "io.nekohasekai.sagernet.database.RuleEntity")}, aiRule);
                main.post(() -> {
                    // Runs on the main thread, where refresh only submits a new task to the
                    // worker.
                    refresh();
                    Toast.makeText(getContext(),
                            "\u5df2\u4fdd\u5b58\uff0c\u91cd\u65b0\u8fde\u63a5\u4ee3\u7406\u540e\u751f\u6548",
                            Toast.LENGTH_LONG).show();
                });
            } catch (Exception error) {
                android.util.Log.e("AiRoutingCard",
                        "Cannot save AI routing rule", error);
                main.post(() -> Toast.makeText(getContext(),
                        "\u4fdd\u5b58\u5931\u8d25\uff0c\u539f\u5206\u6d41\u914d\u7f6e\u672a\u66ff\u6362",
                        Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Builds a glass-style picker from the parallel ids and names lists; index 0 is the off entry.
     */
    private void showNodeDialog(List<Long> ids, List<String> names) {
        try {
            Context context = getContext();
            float density = getResources().getDisplayMetrics().density;
            Dialog dialog = new MorphDialog(context, this);
            // The glass container is built by reflection through its Context constructor, and its
            // look is set through three setters.
            ViewGroup shell = (ViewGroup) Class.forName(
                    "io.nekohasekai.sagernet.ui.JJGlassCapsule")
                    .getConstructor(Context.class).newInstance(context);
            call(shell, "setCornerRadiusDp", new Class[]{float.class}, 22f);
            call(shell, "setFrostVeil", new Class[]{float.class}, 0.70f);
            call(shell, "setFrostVeilColor", new Class[]{int.class}, 0x00000000);
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            int pad = Math.round(22 * density);
            body.setPadding(pad, pad, pad, pad);
            TextView heading = new TextView(context);
            heading.setText(title);
            heading.setTextColor(0xffffffff);
            heading.setTextSize(18);
            heading.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            body.addView(heading);
            EditText search = new EditText(context);
            search.setSingleLine(true);
            search.setTextColor(0xffffffff);
            search.setHintTextColor(0xffb8b8c0);
            search.setHint("搜索节点名称");
            body.addView(search);
            TextView count = new TextView(context);
            count.setTextColor(0xffb8b8c0);
            // Counts the rows without the off entry.
            count.setText("节点 " + (names.size() - 1) + " 个");
            body.addView(count);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            List<TextView> rows = new ArrayList<>();
            for (int index = 0; index < names.size(); index++) {
                long value = ids.get(index);
                TextView row = new TextView(context);
                row.setText(names.get(index));
                // The selected state comes from the check-mark prefix that choose added to the
                // label.
                row.setSelected(names.get(index).startsWith("✓ "));
                row.setTextColor(0xfff0f0f3);
                row.setTextSize(15);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int rowPad = Math.round(12 * density);
                row.setPadding(rowPad, rowPad, rowPad, rowPad);
                row.setMinHeight(Math.round(48 * density));
                GradientDrawable rowBackground = new GradientDrawable();
                rowBackground.setColor(0x20000000);
                rowBackground.setCornerRadius(12 * density);
                row.setBackground(rowBackground);
                LayoutParams rowParams = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.topMargin = Math.round(8 * density);
                list.addView(row, rowParams);
                rows.add(row);
                row.setOnClickListener(ignored -> {
                    // save runs on the worker, so the dialog closes right away, before the write
                    // finishes.
                    save(value);
                    dialog.dismiss();
                });
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(list);
            // Example: 5 rows at density 3 gives 960px; on a 2400px screen the 55% limit is
            // 1320px, so 960px is used.
            int maxHeight = Math.round(64 * names.size() * density);
            int screenLimit = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
            body.addView(scroll, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(maxHeight, screenLimit)));
            search.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start,
                                                       int count, int after) { }
                @Override public void onTextChanged(CharSequence value, int start,
                                                   int before, int added) {
                    String query = value.toString().trim()
                            .toLowerCase(java.util.Locale.ROOT);
                    int visible = 0;
                    for (int index = 0; index < rows.size(); index++) {
                        // Hidden rows are set to GONE so they take no space; the off row at index
                        // 0 always stays and is left out of the count.
                        boolean match = index == 0 || names.get(index)
                                .toLowerCase(java.util.Locale.ROOT).contains(query);
                        rows.get(index).setVisibility(match ? TextView.VISIBLE : TextView.GONE);
                        if (index > 0 && match) visible++;
                    }
                    count.setText(visible == 0 ? "没有匹配的节点" : "节点 " + visible + " 个");
                }
                @Override public void afterTextChanged(Editable s) { }
            });
            TextView cancel = new TextView(context);
            cancel.setText("取消");
            cancel.setTextSize(15);
            cancel.setTextColor(0xffc2c2cb);
            cancel.setGravity(Gravity.CENTER);
            cancel.setIncludeFontPadding(false);
            int horizontalPad = Math.round(16 * density);
            cancel.setPadding(horizontalPad, 0, horizontalPad, 0);
            cancel.setMinWidth(Math.round(88 * density));
            cancel.setOnClickListener(ignored -> dialog.dismiss());
            LayoutParams cancelParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Math.round(44 * density));
            cancelParams.gravity = Gravity.END;
            cancelParams.topMargin = Math.round(12 * density);
            body.addView(cancel, cancelParams);
            shell.addView(body, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(shell);
            // If the window is null, the exception thrown here is caught below, which logs it and
            // shows the failure toast.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Calls the static apply method with the dialog's window and the context.
            Class.forName("moe.landaro.nb4a.ui.DrawerDialogLayout")
                    .getMethod("apply", Window.class, Context.class)
                    .invoke(null, dialog.getWindow(), context);
            AppMotion.showMorph(dialog);
        } catch (Exception error) {
            android.util.Log.e("AiRoutingCard", "Cannot show glass node selector", error);
            Toast.makeText(getContext(), "无法打开节点选择器",
                    Toast.LENGTH_LONG).show();
        }
    }
}
