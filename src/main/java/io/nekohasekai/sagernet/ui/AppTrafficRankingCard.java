/*
 * Card that shows the five apps with the most proxied traffic, read from a JSON file in the app's
 * no-backup directory. While the card is attached, shown and its window visible, a main-thread
 * tick calls request every two seconds. request sends file reading, ranking and package label and
 * icon lookup to a shared worker, then posts the result back to the main thread, where it passes
 * through DrawerWorkGate before render updates the rows. An epoch counter, bumped whenever the
 * card stops being active, makes late results drop. The loading flag keeps at most one load in
 * flight. Row, Icon and Bar draw each ranked app with its icon and a proportional bar.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import java.util.concurrent.ExecutorService;

/** Proxy traffic per Android package. */
public final class AppTrafficRankingCard extends LinearLayout {

    private static final long REFRESH_MS = 2_000L;
    private static final ExecutorService WORKER =
            io.nekohasekai.sagernet.ktx.AsyncsKt.SHARED_EXECUTOR;

    private final TextView title;
    private final TextView caption;
    private final LinearLayout list;
    private final TextView empty;

    /**
     * Main-looper handler that runs the tick and brings worker results back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by the compareAndSet in request and cleared when the result is skipped, dropped,
     * rendered or cancelled; every one of those paths must clear it, or no later load can start.
     */
    private final java.util.concurrent.atomic.AtomicBoolean loading =
            new java.util.concurrent.atomic.AtomicBoolean();
    private final GradientDrawable surface = new GradientDrawable();
    private int themeColor = 0x01234567;
    /**
     * Runnable currently handed to DrawerWorkGate.publish; while it is non-null, it is the holder
     * responsible for clearing loading.
     */
    private Runnable publication;
    /**
     * Five rows built once in the constructor, matching the limit in topFive; each stays hidden
     * until an entry fills it.
     */
    private final Row[] rows = new Row[5];
    /**
     * Resolved label and icon per package name, filled on the worker so each package is looked up
     * in PackageManager once.
     */
    private final java.util.Map<String, Display> displays = new java.util.HashMap<>();
    private java.util.List<AppTrafficRanking.Entry> cached = java.util.Collections.emptyList();
    /**
     * Modification time and length seen at the last successful parse, with -1 meaning no file; a
     * change in either one forces a reparse.
     */
    private long lastModified = -1L;
    private long lastLength = -1L;
    /**
     * Bumped whenever the card stops being active; request captures the current value, and a
     * result whose captured value no longer matches is discarded.
     */
    private int epoch;
    /**
     * True when the last successful render had rows, so a later read error keeps those rows rather
     * than replacing them with the error message.
     */
    private boolean hasData;
    /**
     * Volatile because the worker reads it and the main thread writes it: render() sets it, and
     * each epoch bump clears it, so the first load after a dropped result publishes again.
     */
    private volatile boolean published;

    /**
     * Self-rescheduling refresh that ends once active() is false, because it returns before
     * posting itself again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active()) return;
            request();
            main.postDelayed(this, REFRESH_MS);
        }
    };

    public AppTrafficRankingCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setId(R.id.item_jj_root);
        surface.setCornerRadius(dp(20f));
        setBackground(surface);
        setPadding(dp(16f), dp(14f), dp(16f), dp(14f));
        CardLight.bind(this, 20f);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        title = text("应用流量排行", 15f, true);
        caption = text("累计代理 · TOP 5", 11f, false);
        caption.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // A zero width with weight 1 gives the title all the space the right-aligned caption
        // doesn't need.
        header.addView(title, new LayoutParams(
                0, headerHeight(), 1f));
        header.addView(caption, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, headerHeight()));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight()));

        list = new LinearLayout(context);
        list.setOrientation(VERTICAL);
        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listParams.topMargin = dp(6f);
        addView(list, listParams);
        for (int index = 0; index < rows.length; index++) {
            rows[index] = new Row(context, index + 1);
            list.addView(rows[index], new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight()));
            rows[index].setVisibility(GONE);
        }
        empty = text("正在读取应用流量…", 13f, false);
        empty.setSingleLine(false);
        empty.setGravity(Gravity.CENTER);
        // The loading and empty message spans the height of five rows.
        list.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight() * 5));
        applyTheme();
    }

    /**
     * The 34dp is the 14dp top and bottom padding plus the 6dp list margin; at font scale 1 the
     * total is 34 + 24 + 5 × 34 = 228dp.
     */
    public int preferredHeight() {
        return dp(34f) + headerHeight() + rowHeight() * 5;
    }

    /**
     * Font scale is clamped to at least 1, so the header grows with large text but never shrinks:
     * at scale 1.3 it is 31.2dp before rounding.
     */
    private int headerHeight() {
        return dp(24f
                * Math.max(1f, getResources().getConfiguration().fontScale));
    }

    private int rowHeight() {
        return dp(34f
                * Math.max(1f, getResources().getConfiguration().fontScale));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reconcile();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the refresh; the epoch bump makes any result already queued for this card drop.
        main.removeCallbacks(tick);
        epoch++;
        published = false;
        cancelPublication();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        reconcile();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        reconcile();
    }

    private void request() {
        if (!active()) return;
        if (loading.get()) return;
        // If DrawerWorkGate.defer returns true, this call ends here; this::request is what it is
        // handed to run again.
        if (DrawerWorkGate.defer(this, this::request)) return;
        // The compareAndSet is what actually claims the load; the get above only exits early
        // without contention.
        if (!loading.compareAndSet(false, true)) return;
        final int requestEpoch = epoch;
        final android.content.Context context = getContext().getApplicationContext();
        WORKER.execute(() -> {
            // Starts from the last ranking, so an unchanged file reuses it without parsing.
            java.util.List<AppTrafficRanking.Entry> nextCache = cached;
            String nextMessage = null;
            boolean changed = false;
            try {
                java.io.File file = new java.io.File(
                        context.getNoBackupFilesDir(),
                        "proxy-app-traffic.json"
                );
                long modified = file.lastModified();
                long length = file.length();
                // Missing file: the UI counts as changed only if something was tracked or shown
                // before; the cache and stamps are then reset.
                if (!file.isFile()) {
                    changed = lastModified != -1L || lastLength != -1L || !nextCache.isEmpty();
                    nextCache = java.util.Collections.emptyList();
                    lastModified = -1L;
                    lastLength = -1L;
                } else if (modified != lastModified || length != lastLength) {
                    changed = true;
                    try (java.io.InputStream input =
                                 new java.io.FileInputStream(file);
                         java.io.ByteArrayOutputStream output =
                                 new java.io.ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = input.read(buffer)) != -1; ) {
                            output.write(buffer, 0, read);
                        }
                        nextCache = AppTrafficRanking.topFive(
                                output.toString("UTF-8")
                        );
                    }
                    lastModified = modified;
                    lastLength = length;
                }
                cached = nextCache;
                // Keeps the label cache bounded: once it holds more than 32 packages it is emptied
                // and refilled for the current top five.
                if (displays.size() > 32) displays.clear();
                for (AppTrafficRanking.Entry entry : nextCache) {
                    if (!displays.containsKey(entry.packageName)) {
                        String label = entry.packageName;
                        Drawable icon = null;
                        // If a lookup fails, for example for a package that is no longer
                        // installed, the package name stays as the label and no icon is stored.
                        try {
                            ApplicationInfo info = context.getPackageManager()
                                    .getApplicationInfo(entry.packageName, 0);
                            label = context.getPackageManager()
                                    .getApplicationLabel(info).toString();
                            icon = context.getPackageManager()
                                    .getApplicationIcon(info);
                        } catch (Exception ignored) {
                        }
                        if ("unknown".equals(entry.packageName)) label = "未识别应用";
                        displays.put(entry.packageName, new Display(label, icon));
                    }
                }
            } catch (Exception exception) {
                changed = true;
                nextMessage = "暂时无法读取流量统计";
            }
            // When nothing changed and a render has already been shown, the flag is released
            // without touching the UI.
            if (!changed && published && nextMessage == null) {
                loading.set(false);
                return;
            }
            // Copies the cache so render works from a snapshot that later worker writes can't
            // change.
            java.util.Map<String, Display> nextDisplays = new java.util.HashMap<>(displays);
            java.util.List<AppTrafficRanking.Entry> finalCache = nextCache;
            String finalMessage = nextMessage;
            main.post(() -> {
                // Drops the result if the card went inactive or its epoch changed while the worker
                // ran.
                if (requestEpoch != epoch || !active()) {
                    loading.set(false);
                    return;
                }
                // Repeats the epoch and active checks at the moment it runs, and clears
                // publication and loading in either outcome.
                publication = () -> {
                    if (requestEpoch != epoch || !active()) {
                        publication = null;
                        loading.set(false);
                        return;
                    }
                    publication = null;
                    loading.set(false);
                    render(finalCache, nextDisplays, finalMessage);
                };
                DrawerWorkGate.publish(this, publication);
            });
        });
    }

    private void render(java.util.List<AppTrafficRanking.Entry> entries,
                        java.util.Map<String, Display> loadedDisplays,
                        String message) {
        published = true;
        applyTheme();
        // Error path: the caption marks the data as not updated, and the previous rows stay on
        // screen; the message replaces the placeholder only when no data has been shown yet.
        if (message != null) {
            setText(caption, "累计代理 · 未更新");
            if (!hasData) setText(empty, message);
            return;
        }
        setText(caption, "累计代理 · TOP 5");
        hasData = !entries.isEmpty();
        setVisibility(empty, hasData ? GONE : VISIBLE);
        setText(empty, "暂无应用流量记录\n连接代理后自动统计");

        // Bars are scaled to the first entry, which has the largest total: with a peak of 400 and
        // an entry of 100, the ratio is 0.25 and the bar fills a quarter of its width.
        long peak = entries.isEmpty() ? 1L : entries.get(0).total;
        for (int index = 0; index < rows.length; index++) {
            Row row = rows[index];
            if (index >= entries.size()) {
                row.setVisibility(GONE);
                continue;
            }
            AppTrafficRanking.Entry entry = entries.get(index);
            Display display = loadedDisplays.get(entry.packageName);
            String label = display == null ? entry.packageName : display.label;
            String size = Formatter.formatShortFileSize(getContext(), entry.total);
            setText(row.name, label);
            setText(row.amount, size);
            row.icon.setIcon(display == null ? null : display.icon);
            float nextRatio = (float) (entry.total / (double) peak);
            // Invalidates only when the ratio changes, so a refresh with the same totals doesn't
            // redraw the bars.
            if (row.bar.ratio != nextRatio) {
                row.bar.ratio = nextRatio;
                row.bar.invalidate();
            }
            // The row's children are hidden from accessibility, so this one description carries
            // the rank, label and size.
            String rowLabel = "第" + (index + 1) + "名，" +
                    label + "，累计代理流量" + size;
            if (!rowLabel.equals(row.getContentDescription())) {
                row.setContentDescription(rowLabel);
            }
            setVisibility(row, VISIBLE);
        }
    }

    /**
     * Active means attached, shown through all ancestors, and in a visible window; ticks and
     * results are honored only in this state.
     */
    private boolean active() {
        return isAttachedToWindow() && isShown()
                && getWindowVisibility() == VISIBLE;
    }

    private void reconcile() {
        // Returns early if called before this object's field initializers have run.
        if (main == null || tick == null) return;
        // Removes the pending tick before posting a new one, so repeated visibility callbacks
        // never start a second refresh chain.
        main.removeCallbacks(tick);
        if (active()) {
            applyTheme();
            request();
            main.postDelayed(tick, REFRESH_MS);
        } else {
            epoch++;
            published = false;
            cancelPublication();
        }
    }

    /**
     * Clears loading only when a publication was pending, because that runnable would have been
     * the one to clear it.
     */
    private void cancelPublication() {
        DrawerWorkGate.cancel(this);
        if (publication != null) {
            publication = null;
            loading.set(false);
        }
    }

    /**
     * Only a change in the matte text color triggers recoloring; when it matches the last applied
     * value, the other palette colors are not reapplied either.
     */
    private void applyTheme() {
        if (title == null) return;
        int text = JJGlassToolbar.matteTextColor(getContext());
        if (themeColor == text) return;
        themeColor = text;
        surface.setColor(ThemePalette.control(getContext()));
        surface.setStroke(Math.max(1, dp(1f)), ThemePalette.border(getContext()));
        title.setTextColor(text);
        caption.setTextColor(ThemePalette.secondary(getContext()));
        empty.setTextColor(ThemePalette.secondary(getContext()));
        for (Row row : rows) {
            if (row == null) continue;
            row.name.setTextColor(text);
            row.amount.setTextColor(text);
            row.rank.setTextColor(ThemePalette.secondary(getContext()));
            row.bar.color = ThemePalette.accent(getContext());
            row.bar.invalidate();
        }
    }

    /**
     * Skips setText when the content already matches, so the two-second refresh doesn't reset
     * unchanged views.
     */
    private static void setText(TextView view, String value) {
        if (!value.contentEquals(view.getText())) view.setText(value);
    }

    private static void setVisibility(View view, int value) {
        if (view.getVisibility() != value) view.setVisibility(value);
    }

    /**
     * Builds the single-line, end-ellipsized, vertically centered labels used throughout the card;
     * strong ones use the medium sans-serif face.
     */
    private TextView text(String value, float sp, boolean strong) {
        TextView result = new TextView(getContext());
        result.setText(value);
        result.setTextSize(sp);
        result.setSingleLine(true);
        result.setEllipsize(TextUtils.TruncateAt.END);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setIncludeFontPadding(false);
        if (strong) {
            result.setTypeface(android.graphics.Typeface.create(
                    "sans-serif-medium", android.graphics.Typeface.NORMAL));
        }
        return result;
    }

    /**
     * Converts dp to pixels with rounding: 16dp at density 2.75 gives 44px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * One ranked line: the rank number, the app icon, the name with a bar under it, and the
     * formatted total on the right.
     */
    private final class Row extends LinearLayout {
        final TextView rank;
        final Icon icon;
        final TextView name;
        final TextView amount;
        final Bar bar;

        Row(Context context, int position) {
            super(context);
            setGravity(Gravity.CENTER_VERTICAL);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);

            rank = text(String.valueOf(position), 11f, true);
            addView(rank, new LayoutParams(dp(16f), LayoutParams.MATCH_PARENT));

            icon = new Icon(context);
            LayoutParams iconParams = new LayoutParams(dp(20f), dp(20f));
            iconParams.rightMargin = dp(9f);
            addView(icon, iconParams);

            LinearLayout middle = new LinearLayout(context);
            middle.setOrientation(VERTICAL);
            middle.setGravity(Gravity.CENTER_VERTICAL);
            name = text("", 13f, false);
            middle.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            bar = new Bar(context);
            LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(3f));
            barParams.topMargin = dp(3f);
            middle.addView(bar, barParams);
            addView(middle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

            amount = text("", 12f, true);
            amount.setFontFeatureSettings("tnum");
            amount.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            LayoutParams amountParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            amountParams.leftMargin = dp(12f);
            addView(amount, amountParams);
            // The row itself is the accessibility node, and its children are excluded so the
            // content description is read as one item.
            View[] children = new View[] {
                    rank,
                    icon,
                    middle,
                    name,
                    bar,
                    amount
            };
            for (View item : children) {
                item.setImportantForAccessibility(
                        IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }

    /**
     * Label and icon pair resolved on the worker; icon is null when the lookup failed.
     */
    private static final class Display {
        final String label;
        final Drawable icon;

        Display(String label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    /**
     * Draws the app icon stretched to its bounds, or a faint circle when no icon is set.
     */
    private final class Icon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Drawable drawable;

        Icon(Context context) {
            super(context);
        }

        void setIcon(Drawable next) {
            if (drawable != next) {
                drawable = next;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (drawable != null) {
                drawable.setBounds(0, 0, getWidth(), getHeight());
                drawable.draw(canvas);
                return;
            }
            // Placeholder circle in the text color at alpha 35, with a radius of half the view's
            // width.
            paint.setColor(JJGlassToolbar.matteTextColor(getContext()));
            paint.setAlpha(35);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    getWidth() / 2f, paint);
        }
    }

    /**
     * Thin rounded bar: a faint full-width track at alpha 22, then a fill at alpha 118 whose width
     * is ratio times the view width.
     */
    private static final class Bar extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float ratio;
        int color;

        Bar(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(color);
            paint.setAlpha(22);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(),
                    getHeight() / 2f, getHeight() / 2f, paint);
            paint.setAlpha(118);
            canvas.drawRoundRect(
                    0, 0, getWidth() * ratio, getHeight(),
                    getHeight() / 2f, getHeight() / 2f, paint
            );
        }
    }
}
