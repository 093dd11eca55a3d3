/*
 * Builds subscription group cards and a dialog for switching the selected group. The cards show a
 * title, traffic and expiry meters, and an update line. The app's group, subscription and
 * data-store objects are reached only by reflection through call, so any missing method or cast
 * failure becomes an exception, which is logged. show creates one card per group and has decorate
 * fill each card. A weak registry of Meter views lets refreshAll redraw every live meter.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

public final class SubscriptionCards {

    /**
     * Weak keys let meters that are no longer referenced elsewhere drop out on their own. The
     * Boolean value carries no meaning.
     */
    private static final WeakHashMap<View, Boolean> meters = new WeakHashMap<>();

    /**
     * Loops over an array copy of the keys, so entries the weak map removes during the loop do not
     * disturb it. Each invalidate only schedules a redraw, which calls onDraw again.
     */
    public static void refreshAll() {
        for (View v : meters.keySet().toArray(new View[0])) v.invalidate();
    }

    /**
     * Invokes a public no-argument method by name. A missing method or an error inside it is
     * thrown to the caller as an exception.
     */
    static Object call(Object object, String method) throws Exception {
        return object.getClass().getMethod(method).invoke(object);
    }

    static TextView text(Context context, String value, int sp) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        UiComponents.text(view);
        return view;
    }

    /**
     * Replaces the holder's children with a vertical column. A group with no subscription gets a
     * one-line local label and a 58dp minimum height. A subscription group gets traffic and expiry
     * meters, an optional update line and a 104dp minimum height. show reads these minimum heights
     * before layout runs.
     */
    public static void decorate(ViewGroup holder, Object group) {
        try {
            Context context = holder.getContext();
            Object subscription = call(group, "getSubscription");
            String name = String.valueOf(call(group, "displayName"));
            // The title is read before removeAllViews. This way a label that show placed first,
            // such as a check-marked name, takes priority over displayName.
            if (holder.getChildCount() > 0 && holder.getChildAt(0) instanceof TextView) {
                name = ((TextView) holder.getChildAt(0)).getText().toString();
            }
            holder.removeAllViews();
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            int horizontal = UiComponents.dp(context, 14);
            column.setPadding(horizontal, UiComponents.dp(context, 10), horizontal,
                    UiComponents.dp(context, 10));
            TextView title = text(context, name, 15);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            column.addView(title, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (subscription == null) {
                column.addView(text(context, "本地分组", 11));
                holder.setMinimumHeight(UiComponents.dp(context, 58));
            } else {
                SubscriptionInfo info = SubscriptionInfo.from(subscription);
                long now = System.currentTimeMillis() / 1000;
                // A negative remaining value means no quota. In that case the label says so, and
                // the total is added only when it is positive.
                String traffic = info.remaining >= 0
                        ? "剩余流量 " + SubscriptionInfo.formatBytes(info.remaining)
                        + (info.total > 0 ? " / " + SubscriptionInfo.formatBytes(info.total) : "")
                        : "剩余流量 · 订阅未提供额度";
                addMeter(column, traffic, info.trafficRatio());
                String expiry = "不限时";
                if (info.expiry > 0) {
                    long left = info.expiry - now;
                    // Rounds the days left up. For example, 1 second or 86400 seconds left gives 1
                    // day, and 86401 seconds gives 2 days. An expiry that has passed gives 0 days
                    // and the expired suffix.
                    long days = left > 0 ? (left - 1) / 86400 + 1 : 0;
                    String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                            .format(new Date(info.expiry > 9223372036854775L
                                    ? Long.MAX_VALUE : info.expiry * 1000));
                    expiry = "到期 " + date + (left <= 0 ? " · 已到期" : " · 余 " + days + " 天");
                }
                addMeter(column, expiry, info.timeRatio(now));
                // getId is cast to Number, so any numeric boxed type works. A null id would throw,
                // and the catch below would log it.
                long id = ((Number) call(group, "getId")).longValue();
                String update = SubscriptionUpdates.summary(context, id);
                if (!update.isEmpty()) {
                    TextView updateView = text(context, "更新：" + update, 11);
                    updateView.setMaxLines(1);
                    updateView.setEllipsize(TextUtils.TruncateAt.END);
                    column.addView(updateView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                holder.setMinimumHeight(UiComponents.dp(context, 104));
            }
            // The padding is cleared and the height is forced to WRAP_CONTENT so the column sets
            // the card's size. params can be null when the holder has not been attached to a
            // parent yet.
            holder.setPadding(0, 0, 0, 0);
            holder.addView(column, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewGroup.LayoutParams params = holder.getLayoutParams();
            if (params != null) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.setLayoutParams(params);
            }
        } catch (Exception e) {
            Log.e("SubscriptionCards", "Cannot show subscription information", e);
        }
    }

    /**
     * Adds a label of up to two lines, then a 3dp meter bar under it. The label is also used as
     * the bar's content description for accessibility.
     */
    private static void addMeter(LinearLayout column, String label, double ratio) {
        Context context = column.getContext();
        TextView value = text(context, label, 11);
        UiComponents.secondary(value);
        value.setMaxLines(2);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = UiComponents.dp(context, 4);
        column.addView(value, textParams);
        View meter = new Meter(context, ratio);
        meter.setContentDescription(label);
        LinearLayout.LayoutParams meterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiComponents.dp(context, 3));
        meterParams.topMargin = UiComponents.dp(context, 3);
        column.addView(meter, meterParams);
    }

    /**
     * Draws a faint full-width rounded track in the theme accent color. For any ratio of zero or
     * more, it draws a stronger fill of width times ratio over it. A negative ratio draws only the
     * track.
     */
    private static final class Meter extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final double ratio;

        Meter(Context context, double ratio) {
            super(context);
            this.ratio = ratio;
            // Registers itself for refreshAll. The accent color is read again on every draw, so a
            // redraw picks up theme changes.
            meters.put(this, Boolean.TRUE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A radius of half the height makes the ends fully round. The 3dp bars from addMeter
            // become pills.
            float radius = getHeight() / 2f;
            paint.setColor(ThemePalette.accent(getContext()));
            paint.setAlpha(22);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
            if (ratio >= 0) {
                paint.setAlpha(150);
                canvas.drawRoundRect(0, 0, (float) (getWidth() * ratio), getHeight(),
                        radius, radius, paint);
            }
        }
    }

    /**
     * Does nothing when the list is empty or the fragment reports it is not added. A context is
     * only needed when the fragment is attached.
     */
    public static void show(Object fragment, List<?> groups) {
        try {
            if (groups.isEmpty() || !(Boolean) call(fragment, "isAdded")) return;
            Context context = (Context) call(fragment, "requireContext");
            Dialog dialog = new Dialog(context);
            LinearLayout dialogRoot = UiComponents.column(context);
            UiComponents.panel(dialogRoot);
            dialogRoot.addView(UiComponents.title(context, "切换分组"));
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            // The data store is found by class name and read through its static INSTANCE field.
            // Its selected group id marks the current card.
            Class<?> dataStoreClass = Class.forName("io.nekohasekai.sagernet.database.DataStore");
            Object store = dataStoreClass.getField("INSTANCE").get(null);
            long selected = ((Number) call(store, "getSelectedGroup")).longValue();
            int expectedHeight = 0;
            for (Object group : groups) {
                long id = ((Number) call(group, "getId")).longValue();
                FrameLayout card = new FrameLayout(context);
                card.setSelected(id == selected);
                UiComponents.choice(card);
                card.setPadding(0, 0, 0, 0);
                card.setClipToOutline(true);
                // This placeholder title is what decorate keeps, so the check mark appears only on
                // the selected group.
                card.addView(text(context, (id == selected ? "✓ " : "") +
                        call(group, "displayName"), 15));
                decorate(card, group);
                card.setClickable(true);
                card.setFocusable(true);
                // Dismisses first, then stores the new selection and asks the fragment to refresh.
                // A reflection failure is logged, and the dialog stays closed.
                card.setOnClickListener(v -> {
                    dialog.dismiss();
                    try {
                        store.getClass().getMethod("setSelectedGroup", long.class).invoke(store, id);
                        fragment.getClass().getMethod("refreshList").invoke(fragment);
                    } catch (Exception e) {
                        Log.e("SubscriptionCards", "Cannot switch group", e);
                    }
                });
                // Returning true consumes the long press, so a click does not also fire.
                card.setOnLongClickListener(v -> {
                    MorphDialog.anchor(v, dialog);
                    GroupActions.show(fragment, group);
                    return true;
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = UiComponents.dp(context, 8);
                list.addView(card, params);
                // Cards have not been measured yet, so their minimum heights from decorate stand
                // in for real heights. For example, at density 2, three subscription cards give 3
                // × (208 + 16) = 672px.
                expectedHeight += card.getMinimumHeight() + params.topMargin;
            }
            ScrollView scrollView = new ScrollView(context);
            scrollView.setFillViewport(false);
            scrollView.addView(list, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int maxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * .55f);
            dialogRoot.addView(scrollView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.min(maxHeight, expectedHeight)));
            TextView note = text(context,
                    "时间进度条以剩余30天为刻度", 11);
            UiComponents.secondary(note);
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            noteParams.topMargin = UiComponents.dp(context, 8);
            dialogRoot.addView(note, noteParams);
            LinearLayout actions = UiComponents.actions(context);
            TextView cancel = text(context, "取消", 15);
            cancel.setOnClickListener(v -> dialog.dismiss());
            UiComponents.addAction(actions, cancel);
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.topMargin = UiComponents.dp(context, 12);
            dialogRoot.addView(actions, actionParams);
            dialog.setContentView(dialogRoot);
            dialog.show();
            // The window can be null. If not, the width is the smaller of 420dp and 90% of the
            // screen width.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(Math.min(UiComponents.dp(context, 420),
                        (int) (context.getResources().getDisplayMetrics().widthPixels * .9f)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } catch (Exception e) {
            Log.e("SubscriptionCards", "Cannot open group switcher", e);
        }
    }

    /**
     * Adds max(60dp, minimum height) + 8dp margin for each view. For example, at density 2, views
     * with minimum heights of 58dp and 104dp give (120 + 16) + (208 + 16) = 360px.
     */
    public static int estimatedHeight(Context context, java.util.List<View> views) {
        int total = 0;
        for (View view : views) {
            total += Math.max(UiComponents.dp(context, 60), view.getMinimumHeight())
                    + UiComponents.dp(context, 8);
        }
        return total;
    }
}
