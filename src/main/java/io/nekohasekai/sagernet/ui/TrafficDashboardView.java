/*
 * Builds a traffic dashboard in one of two layouts: a compact home header showing lifetime
 * traffic, this session's traffic and live upload and download rates, or a scrollable page of
 * cards. The page layout comes from the public constructor. The home header is inserted above a
 * node list by installHome and is reached afterwards through a static weak reference, so
 * updateHome and refreshHomeTheme can push stats and theme changes to it. In home mode a
 * main-thread Handler re-renders about once a second while the view is attached, shown and in a
 * visible window. Visibility and attach callbacks start or stop that loop. In page mode,
 * positionCards places every card by hand through FrameLayout margins.
 */
package io.nekohasekai.sagernet.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.aidl.SpeedDisplayData;

import java.lang.ref.WeakReference;

public final class TrafficDashboardView extends FrameLayout {
    private static final int CARD_BACKGROUND_ID = R.drawable.bg_jj_card;
    /**
     * Period of the home refresh loop, and the base for the staleness limit below.
     */
    private static final long REFRESH_INTERVAL_MS = 1000L;
    /**
     * Works out to 1000 * 5 / 2 = 2500 ms, so stats may miss about two refresh ticks before the
     * rates are zeroed.
     */
    private static final long STALE_SPEED_MS = REFRESH_INTERVAL_MS * 5 / 2;

    /**
     * Fixed at construction. True only for the header built by installHome, and most methods
     * return early or take a separate branch on it.
     */
    private final boolean homeMode;
    private final LinearLayout dashboardCard;
    private final TextView totalValue;
    private final TextView sessionValue;
    private final LinearLayout uploadSection;
    private final TextView uploadValue;
    private final TextView downloadValue;
    private final AppTrafficRankingCard rankingCard;
    private final ConnectionCard connectionCard;
    private final GlobalGlobeCard globeCard;
    private final AiRoutingCard aiCard;
    private final AiRoutingCard telegramCard;
    private final SpeedTestCard speedTestCard;
    private final IpQualityCard ipQualityCard;
    private FrameLayout scrollContent;
    /**
     * Last stats passed to update. It stays null until the first update, and render then shows
     * zeros.
     */
    private SpeedDisplayData latestStats;
    /**
     * Top margin of the dashboard card before the status bar inset is added in applyTopInset.
     */
    private int baseTopMargin;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uptime in milliseconds when latestStats was last set, compared against STALE_SPEED_MS in
     * render.
     */
    private long lastUpdateTime;

    /**
     * Weak, so a detached home header can still be collected. It is replaced each time installHome
     * runs.
     */
    private static WeakReference<TrafficDashboardView> homeHeader = new WeakReference<>(null);
    /**
     * Latest stats from updateHome, kept even when no header exists so installHome can replay them
     * to a newly built header.
     */
    private static SpeedDisplayData homeStats;
    private static final int NODE_CARD_ID = R.id.item_jj_root;
    private static final int NODE_NAME_ID = R.id.item_jj_name;
    private static final int NODE_SUBTITLE_ID = R.id.item_jj_subtitle;

    /**
     * Cached theme colours. applyHeaderTheme compares against them so the background is only
     * recoloured when the palette actually changes.
     */
    private int headerColor;
    private int headerTextColor;
    /**
     * headerTintApplied is cleared whenever the colours change, which makes the next
     * applyHeaderTheme walk the view tree again through tintHeader.
     */
    private boolean headerThemeApplied;
    private boolean headerTintApplied;

    /**
     * Loop body. It clears the flag first, so a stop condition leaves refreshScheduled false and a
     * later update or visibility change can restart the loop through scheduleRefresh.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshScheduled = false;
            if (!homeMode || !isAttachedToWindow() || !isShown() || getWindowVisibility() != VISIBLE) return;
            render();
            refreshScheduled = true;
            handler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * True while refreshRunnable is posted. update checks it so it does not post a second copy.
     */
    private boolean refreshScheduled;

    /**
     * Passed to DrawerWorkGate.defer by render. It renders once, without rescheduling, and only if
     * the view is still attached and visible when it runs.
     */
    private final Runnable settledRender = () -> {
        if (isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE) render();
    };

    public TrafficDashboardView(Context context) {
        this(context, false);
    }

    /**
     * Builds every child view in a fixed order, then adjusts for the mode. The home branch
     * restyles the card, and the page branch moves all children into a ScrollView. The order
     * matters: the page branch's loop moves every child added before it, and the layout listeners
     * are added last.
     */
    private TrafficDashboardView(Context context, boolean homeMode) {
        super(context);
        this.homeMode = homeMode;
        setBackgroundColor(Color.WHITE);

        dashboardCard = new LinearLayout(context);
        dashboardCard.setId(R.id.item_jj_root);
        dashboardCard.setOrientation(LinearLayout.VERTICAL);
        dashboardCard.setGravity(Gravity.CENTER);
        dashboardCard.setBackgroundResource(R.drawable.bg_jj_card);
        CardLight.bind(dashboardCard, 20f);
        dashboardCard.setPadding(dp(18), dp(12), dp(18), dp(12));
        // In home mode the height is homeHeight minus 16dp, and the 8dp top and bottom margins set
        // later add that 16dp back. For example, 164dp + 8dp + 8dp fills the 180dp header at font
        // scale 1.
        LayoutParams dashboardParams = new LayoutParams(MATCH_PARENT, homeMode ? homeHeight() - dp(16) : dp(188), Gravity.TOP);
        baseTopMargin = dp(6);
        dashboardParams.setMargins(dp(16), baseTopMargin, dp(16), dp(6));
        addView(dashboardCard, dashboardParams);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER);
        // The two rows share the card height by weight, 1.05 to 1, so the totals row is slightly
        // taller than the speed row.
        dashboardCard.addView(topRow, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1.05f));
        LinearLayout totalSection = rateSection(context, "累计代理", "0 B", 11, 19);
        // rateSection always adds the label at index 0 and the value at index 1, so child 1 is the
        // value TextView.
        totalValue = (TextView) totalSection.getChildAt(1);
        topRow.addView(totalSection, new LinearLayout.LayoutParams(0, MATCH_PARENT, .92f));
        View totalDivider = new View(context);
        totalDivider.setBackgroundColor(ThemePalette.border(context));
        LinearLayout.LayoutParams totalDividerParams = new LinearLayout.LayoutParams(dp(1), dp(28));
        totalDividerParams.leftMargin = dp(8);
        totalDividerParams.rightMargin = dp(8);
        topRow.addView(totalDivider, totalDividerParams);
        LinearLayout sessionSection = rateSection(context, "本次代理", "0 B", 12, 28);
        sessionValue = (TextView) sessionSection.getChildAt(1);
        topRow.addView(sessionSection, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.08f));

        View rateDivider = new View(context);
        rateDivider.setBackgroundColor(ThemePalette.border(context));
        dashboardCard.addView(rateDivider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));

        LinearLayout speedRow = new LinearLayout(context);
        speedRow.setGravity(Gravity.CENTER);
        speedRow.setOrientation(LinearLayout.HORIZONTAL);
        dashboardCard.addView(speedRow, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        uploadSection = rateSection(context, "↑ 上行速率", "0 B/s", 11, 17);
        uploadValue = (TextView) uploadSection.getChildAt(1);
        speedRow.addView(uploadSection, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        View speedDivider = new View(context);
        speedDivider.setBackgroundColor(ThemePalette.border(context));
        LinearLayout.LayoutParams speedDividerParams = new LinearLayout.LayoutParams(dp(1), dp(26));
        speedDividerParams.leftMargin = dp(8);
        speedDividerParams.rightMargin = dp(8);
        speedRow.addView(speedDivider, speedDividerParams);
        LinearLayout downloadSection = rateSection(context, "↓ 下行速率", "0 B/s", 11, 17);
        downloadValue = (TextView) downloadSection.getChildAt(1);
        speedRow.addView(downloadSection, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        uploadValue.setTextSize(17);
        downloadValue.setTextSize(17);

        // The ranking, connection and globe cards exist only in page mode. The two routing cards
        // below are built in both modes and hidden in home mode.
        rankingCard = homeMode ? null : new AppTrafficRankingCard(context);
        if (rankingCard != null) {
            LayoutParams rankingParams = new LayoutParams(MATCH_PARENT, rankingCard.preferredHeight(), Gravity.TOP);
            rankingParams.setMargins(dp(16), dp(6), dp(16), 0);
            addView(rankingCard, rankingParams);
        }

        connectionCard = homeMode ? null : new ConnectionCard(context);
        if (connectionCard != null) {
            // rankingCard is non-null here, because it, connectionCard and globeCard are all
            // created exactly when homeMode is false. positionCards relies on the same pairing.
            LayoutParams connectionParams = new LayoutParams(MATCH_PARENT, rankingCard.preferredHeight(), Gravity.TOP);
            connectionParams.setMargins(dp(16), dp(6), dp(16), 0);
            addView(connectionCard, connectionParams);
        }

        globeCard = homeMode ? null : new GlobalGlobeCard(context);
        if (globeCard != null) {
            LayoutParams globeParams = new LayoutParams(MATCH_PARENT, rankingCard.preferredHeight(), Gravity.TOP);
            globeParams.setMargins(dp(16), dp(6), dp(16), 0);
            addView(globeCard, globeParams);
        }
        aiCard = new AiRoutingCard(context);
        // Placeholder size and margins. In page mode positionCards overwrites the width, height
        // and margins once the view has a width.
        LayoutParams aiParams = new LayoutParams(dp(140), dp(80), Gravity.TOP | Gravity.LEFT);
        aiParams.setMargins(dp(16), dp(206), dp(16), dp(6));
        addView(aiCard, aiParams);
        telegramCard = new AiRoutingCard(context, true);
        addView(telegramCard, new LayoutParams(dp(140), dp(80), Gravity.TOP | Gravity.LEFT));
        speedTestCard = homeMode ? null : new SpeedTestCard(context);
        if (speedTestCard != null) {
            addView(speedTestCard, new LayoutParams(dp(140), dp(80), Gravity.TOP | Gravity.LEFT));
        }
        ipQualityCard = homeMode ? null : new IpQualityCard(context);
        if (ipQualityCard != null) {
            addView(ipQualityCard, new LayoutParams(dp(140), dp(80), Gravity.TOP | Gravity.LEFT));
        }
        // Re-runs card placement whenever the upload section's bounds change. positionCards
        // returns at once in home mode.
        uploadSection.addOnLayoutChangeListener((whole, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> positionCards());

        // Home mode keeps the header transparent and unclipped so the card's elevation shadow can
        // draw outside the card. The routing cards are hidden because only the traffic card
        // belongs in the header.
        if (homeMode) {
            setBackground(null);
            setClipChildren(false);
            aiCard.setVisibility(GONE);
            telegramCard.setVisibility(GONE);
            dashboardCard.setId(View.NO_ID);
            // The background is a GradientDrawable here. applyHeaderTheme casts the card
            // background to GradientDrawable and is reached only in home mode.
            GradientDrawable flatCard = new GradientDrawable();
            flatCard.setColor(ThemePalette.control(context));
            flatCard.setStroke(0, ThemePalette.border(context));
            flatCard.setCornerRadius(dp(20));
            dashboardCard.setBackground(flatCard);
            dashboardCard.setClipToOutline(true);
            dashboardCard.setElevation(dp(2));
            LayoutParams params = (LayoutParams) dashboardCard.getLayoutParams();
            // Replaces the 6dp margins set earlier with 8dp on both top and bottom, matching the
            // 16dp taken off the height.
            params.setMargins(dp(16), dp(8), dp(16), dp(8));
            dashboardCard.setLayoutParams(params);
        } else {
            // The traffic card is hidden in page mode. There the page shows the ranking,
            // connection, globe and small grid cards instead.
            dashboardCard.setVisibility(GONE);
            ScrollView scrollView = new ScrollView(context);
            scrollView.setFillViewport(true);
            scrollView.setClipToPadding(false);
            scrollView.setNestedScrollingEnabled(true);
            scrollContent = new FrameLayout(context);
            // Always take index 0, because each removeView shifts the remaining children down.
            // Each child keeps its own layout params, so the margins that positionCards sets
            // later still apply inside scrollContent. This loop runs before scrollView is added,
            // so the scroll view is never moved into itself.
            while (getChildCount() > 0) {
                View child = getChildAt(0);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                removeView(child);
                scrollContent.addView(child, params);
            }
            scrollView.addView(scrollContent, new FrameLayout.LayoutParams(
                    MATCH_PARENT, WRAP_CONTENT));
            addView(scrollView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Runs on every layout change of this view, which in page mode also refreshes appearance
        // and card placement each time.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyTopInset());
        // Runs once after the first layout pass, when the view has a width and, once attached,
        // root window insets.
        post(this::applyTopInset);
    }

    /**
     * Expects root to be a FrameLayout that contains the toolbar and the node list, and expects
     * the node list's parent to use FrameLayout.LayoutParams. Both casts in the position runnable
     * depend on this.
     */
    public static void installHome(View root) {
        FrameLayout parent = (FrameLayout) root;
        View toolbar = root.findViewById(R.id.toolbar);
        View nodeList = root.findViewById(R.id.jj_node_list);
        TrafficDashboardView header = new TrafficDashboardView(root.getContext(), true);
        homeHeader = new WeakReference<>(header);
        // Inserting at the toolbar's index places the header before the toolbar among the
        // FrameLayout's children, so the toolbar draws on top of it.
        parent.addView(header, parent.indexOfChild(toolbar), new FrameLayout.LayoutParams(
                MATCH_PARENT, header.homeHeight()));
        // Pins both the header and the node list's container just below the toolbar. It then pads
        // the list by the header height plus 12dp, so the list scrolls under the header while its
        // first row starts below it.
        Runnable position = () -> {
            int anchor = toolbar.getBottom();
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) header.getLayoutParams();
            // Margins are written only when they differ. This runs inside layout-change listeners,
            // and setLayoutParams requests a new layout, so unconditional writes would keep
            // triggering layouts.
            if (params.topMargin != anchor) {
                params.topMargin = anchor;
                header.setLayoutParams(params);
            }
            View listParent = (View) nodeList.getParent();
            FrameLayout.LayoutParams listContainer =
                    (FrameLayout.LayoutParams) listParent.getLayoutParams();
            if (listContainer.topMargin != anchor) {
                listContainer.topMargin = anchor;
                listParent.setLayoutParams(listContainer);
            }
            // Pad the node list so its first row starts below the header.
            HomeInsets.bind(nodeList, header.homeHeight() + header.dp(12));
            ((ViewGroup) nodeList).setClipToPadding(false);
            nodeList.setClipToOutline(false);
        };
        // Re-positions whenever the toolbar or the list is laid out again, for example when the
        // toolbar height changes. The post covers the first pass.
        toolbar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> position.run());
        nodeList.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> position.run());
        parent.post(position);
        // Shows stats that arrived through updateHome before this header existed, instead of zeros
        // until the next update.
        if (homeStats != null) header.update(homeStats);
    }

    /**
     * Only stores the stats and their timestamp. Drawing happens on the next loop tick, so a
     * running loop shows new values within REFRESH_INTERVAL_MS. When no loop is running,
     * scheduleRefresh renders immediately and starts one.
     */
    public void update(SpeedDisplayData stats) {
        latestStats = stats;
        lastUpdateTime = SystemClock.uptimeMillis();
        if (homeMode && isShown() && !refreshScheduled) scheduleRefresh();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleRefresh();
    }
    /**
     * Stops every pending piece of work tied to this view: the deferred render, the refresh loop,
     * and the speed test and IP quality cards.
     */
    @Override protected void onDetachedFromWindow() {
        DrawerWorkGate.cancel(this);
        handler.removeCallbacks(refreshRunnable);
        refreshScheduled = false;
        if (speedTestCard != null) speedTestCard.cancel();
        if (ipQualityCard != null) ipQualityCard.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Hiding this view or an ancestor stops the loop. Becoming visible again restarts it, and the
     * restart renders at once.
     */
    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility == VISIBLE && isAttachedToWindow()) scheduleRefresh();
        else {
            handler.removeCallbacks(refreshRunnable);
            refreshScheduled = false;
        }
    }

    /**
     * The null checks cover a call made before this class's field initializers have run, since
     * Java runs those only after the FrameLayout constructor returns. scheduleRefresh itself stops
     * the loop when the window is no longer visible.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (handler != null && refreshRunnable != null) scheduleRefresh();
    }

    /**
     * Removes any pending tick before rescheduling, so at most one refreshRunnable is ever queued.
     * It renders immediately rather than waiting a full interval.
     */
    private void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        refreshScheduled = false;
        if (!homeMode || !isAttachedToWindow() || !isShown() || getWindowVisibility() != VISIBLE) return;
        render();
        refreshScheduled = true;
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
    }

    /**
     * Writes a value with its unit shrunk. The span starts at the first letter and runs to the
     * end. For "12.3 MB/s" the first letter is M at index 5, so "MB/s" is drawn at 62% size. A
     * value with no letters stays unspanned.
     */
    private static void setValue(TextView view, String value) {
        // The Spanned check lets the first call after text() apply the span even when the plain
        // text already matches. Later identical values are skipped, so the TextView is not reset
        // every second.
        if (value.contentEquals(view.getText()) && view.getText() instanceof Spanned) return;
        SpannableString text = new SpannableString(value);
        int suffix = -1;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isLetter(value.charAt(i))) { suffix = i; break; }
        }
        if (suffix >= 0) text.setSpan(new RelativeSizeSpan(.62f), suffix,
                value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    /**
     * Forces a full re-tint of the home header, if one is still referenced, even when the cached
     * colours look unchanged.
     */
    public static void refreshHomeTheme() {
        TrafficDashboardView view = homeHeader.get();
        if (view != null) view.applyHeaderTheme(true);
    }

    private static final class HeaderBackground extends GradientDrawable {
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path bottom = new Path();
        private final float density;

        HeaderBackground(float density) {
            this.density = density;
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(.75f * density);
            edge.setColor(0x407A8494);
        }

        @Override protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            float inset = edge.getStrokeWidth() / 2f;
            float left = bounds.left + inset;
            float right = bounds.right - inset;
            float bottomY = bounds.bottom - inset;
            float radius = Math.min(16f * density, (right - left) / 2f);
            bottom.reset();
            bottom.moveTo(left, bottomY - radius);
            bottom.arcTo(new RectF(left, bottomY - 2f * radius, left + 2f * radius,
                    bottomY), 180f, -90f);
            bottom.lineTo(right - radius, bottomY);
            bottom.arcTo(new RectF(right - 2f * radius, bottomY - 2f * radius, right,
                    bottomY), 90f, -90f);
        }

        @Override public void draw(Canvas canvas) {
            super.draw(canvas);
            canvas.drawPath(bottom, edge);
        }
    }

    /**
     * Stores the stats before looking up the header, so they survive until installHome builds one.
     */
    public static void updateHome(SpeedDisplayData stats) {
        homeStats = stats;
        TrafficDashboardView view = homeHeader.get();
        if (view != null) view.update(stats);
    }

    private void applyHeaderTheme() { applyHeaderTheme(false); }

    /**
     * Recolours the card background only when the control or text colour changed, or on the first
     * call. It re-tints child views when forced or after a colour change.
     */
    private void applyHeaderTheme(boolean force) {
        int color = ThemePalette.control(getContext());
        int textColor = JJGlassToolbar.matteTextColor(getContext());
        if (!headerThemeApplied || color != headerColor || textColor != headerTextColor) {
            headerColor = color;
            headerTextColor = textColor;
            headerThemeApplied = true;
            headerTintApplied = false;
            ((GradientDrawable) dashboardCard.getBackground()).setColor(color);
            ((GradientDrawable) dashboardCard.getBackground()).setStroke(0, ThemePalette.border(getContext()));
        }
        if (force || !headerTintApplied) {
            tintHeader(dashboardCard);
            headerTintApplied = true;
        }
    }

    /**
     * Home mode only. When DrawerWorkGate.defer returns true this call draws nothing and
     * settledRender has been handed over instead. Otherwise all four values are rebuilt from
     * cached lifetime traffic and latestStats.
     */
    public void render() {
        if (!homeMode || DrawerWorkGate.defer(this, settledRender)) return;
        applyHeaderTheme();
        setValue(totalValue, Formatter.formatFileSize(getContext(), LifetimeTraffic.cachedRead(getContext())));
        // Negative totals are clamped to zero before summing.
        long tx = latestStats == null ? 0L : Math.max(0L, latestStats.getTxTotal());
        long rx = latestStats == null ? 0L : Math.max(0L, latestStats.getRxTotal());
        // The sum is capped instead of wrapping. For example, tx = Long.MAX_VALUE - 5 and rx = 10
        // give a headroom of 5, which is less than 10, so Long.MAX_VALUE is shown.
        setValue(sessionValue, Formatter.formatFileSize(getContext(),
                Long.MAX_VALUE - tx >= rx ? tx + rx : Long.MAX_VALUE));
        // Rates that have not been updated within STALE_SPEED_MS are shown as zero.
        boolean stale = latestStats == null ||
                SystemClock.uptimeMillis() - lastUpdateTime > STALE_SPEED_MS;
        // With a 1000 ms loop, an update at 0 ms still shows its rates at the 2000 ms tick but
        // zeros at the 3000 ms tick, since 3000 > 2500.
        long up = stale ? 0L : Math.max(0L, latestStats.getTxRateProxy());
        long down = stale ? 0L : Math.max(0L, latestStats.getRxRateProxy());
        // formatFileSize gives a size string, and "/s" turns it into a rate. setValue then shrinks
        // the whole unit, including "/s".
        setValue(uploadValue, Formatter.formatFileSize(getContext(), up) + "/s");
        setValue(downloadValue, Formatter.formatFileSize(getContext(), down) + "/s");
    }

    /**
     * In home mode only the theme is refreshed. In page mode it refreshes appearance and
     * placement, then offsets the dashboard card by the status bar height. Placement is recomputed
     * afterwards with the new margin.
     */
    public void applyTopInset() {
        if (homeMode) {
            applyHeaderTheme();
            return;
        }
        refreshAppearance();
        positionCards();
        WindowInsets insets = getRootWindowInsets();
        if (insets == null) return;
        // Android R and later read the status-bar inset by type. Older versions fall back to the
        // combined system window top inset.
        int top = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? insets.getInsets(WindowInsets.Type.statusBars()).top : insets.getSystemWindowInsetTop();
        if (dashboardCard != null && dashboardCard.getLayoutParams() instanceof LayoutParams) {
            LayoutParams params = (LayoutParams) dashboardCard.getLayoutParams();
            // For example, a 24dp status bar gives 6dp + 24dp = 30dp.
            int marginTop = baseTopMargin + top;
            if (params.topMargin != marginTop) {
                params.topMargin = marginTop;
                dashboardCard.setLayoutParams(params);
            }
            positionCards();
        }
    }

    /**
     * Page mode only, and only once the view has a width. Each card is placed by its FrameLayout
     * margins inside the scroll content. The three large cards stack from the top, and the four
     * small cards form a grid below them. Params are rewritten only on change, because this runs
     * from layout listeners.
     */
    private void positionCards() {
        if (homeMode || getWidth() == 0) return;
        WindowInsets insets = getRootWindowInsets();
        // Cards start 6dp below the top system inset, or at 6dp when insets are not yet available.
        int top = dp(6) + (insets == null ? 0 : insets.getSystemWindowInsetTop());
        if (rankingCard != null) {
            LayoutParams rankingParams = (LayoutParams) rankingCard.getLayoutParams();
            int height = rankingCard.preferredHeight();
            if (rankingParams.topMargin != top || rankingParams.height != height) {
                rankingParams.topMargin = top;
                rankingParams.height = height;
                rankingCard.setLayoutParams(rankingParams);
            }
            // Each large card takes the ranking card's preferred height plus a 12dp gap before the
            // next one.
            top += height + dp(12);
        }
        if (connectionCard != null) {
            LayoutParams connectionParams = (LayoutParams) connectionCard.getLayoutParams();
            int height = rankingCard.preferredHeight();
            if (connectionParams.topMargin != top || connectionParams.height != height) {
                connectionParams.topMargin = top;
                connectionParams.height = height;
                connectionCard.setLayoutParams(connectionParams);
            }
            top += height + dp(12);
        }
        if (globeCard != null) {
            LayoutParams globeParams = (LayoutParams) globeCard.getLayoutParams();
            int height = rankingCard.preferredHeight();
            if (globeParams.topMargin != top || globeParams.height != height) {
                globeParams.topMargin = top;
                globeParams.height = height;
                globeCard.setLayoutParams(globeParams);
            }
            top += height + dp(12);
        }

        int gap = dp(12);
        // Cards fall back to a single column when two would not fit side by side.
        int available = getWidth() - dp(32);
        // The threshold grows with font scale. For example, a 360dp-wide view leaves 328dp, which
        // is enough for two columns at scale 1 (threshold 290dp) but stacks at scale 1.3
        // (threshold 377dp).
        boolean stacked = available < dp(290 * Math.max(1f, getResources().getConfiguration().fontScale));
        // In the two-column case above each card is (328 - 12) / 2 = 158dp wide. When stacked,
        // each card takes the full 328dp.
        int cardWidth = stacked ? available : (available - gap) / 2;
        // Height scales the same way: 88dp at scale 1, 114.4dp at 1.3.
        int cardHeight = dp(88 * Math.max(1f, getResources().getConfiguration().fontScale));
        LayoutParams params = (LayoutParams) aiCard.getLayoutParams();
        if (params.width != cardWidth || params.height != cardHeight || params.topMargin != top) {
            params.width = cardWidth;
            params.height = cardHeight;
            params.leftMargin = dp(16);
            params.topMargin = top;
            aiCard.setLayoutParams(params);
        }
        // Side by side, the Telegram card shares the AI card's row. When stacked, it sits one card
        // height plus a gap lower.
        int telegramTop = stacked ? top + cardHeight + gap : top;
        int telegramLeft = dp(16) + (stacked ? 0 : cardWidth + gap);
        LayoutParams telegramParams = (LayoutParams) telegramCard.getLayoutParams();
        if (telegramParams.width != cardWidth || telegramParams.height != cardHeight
                || telegramParams.topMargin != telegramTop ||
                telegramParams.leftMargin != telegramLeft) {
            telegramParams.width = cardWidth;
            telegramParams.height = cardHeight;
            telegramParams.topMargin = telegramTop;
            telegramParams.leftMargin = telegramLeft;
            telegramCard.setLayoutParams(telegramParams);
        }
        // In the two-column case the speed test card opens the second row. When stacked it comes
        // third, below the Telegram card.
        int secondRow = stacked ? telegramTop + cardHeight + gap : top + cardHeight + gap;
        if (speedTestCard != null) {
            LayoutParams speedParams = (LayoutParams) speedTestCard.getLayoutParams();
            if (speedParams.width != cardWidth || speedParams.height != cardHeight
                    || speedParams.topMargin != secondRow || speedParams.leftMargin != dp(16)) {
                speedParams.width = cardWidth;
                speedParams.height = cardHeight;
                speedParams.topMargin = secondRow;
                speedParams.leftMargin = dp(16);
                speedTestCard.setLayoutParams(speedParams);
            }
        }
        // The IP quality card shares the second row in two columns, or takes a fourth row when
        // stacked.
        int thirdRow = stacked ? secondRow + cardHeight + gap : secondRow;
        int thirdLeft = dp(16) + (stacked ? 0 : cardWidth + gap);
        if (ipQualityCard != null) {
            LayoutParams ipParams = (LayoutParams) ipQualityCard.getLayoutParams();
            if (ipParams.width != cardWidth || ipParams.height != cardHeight
                    || ipParams.topMargin != thirdRow || ipParams.leftMargin != thirdLeft) {
                ipParams.width = cardWidth;
                ipParams.height = cardHeight;
                ipParams.topMargin = thirdRow;
                ipParams.leftMargin = thirdLeft;
                ipQualityCard.setLayoutParams(ipParams);
            }
        }
        // The minimum height reaches 16dp plus the bottom inset past the last grid card, so the
        // ScrollView can scroll the last card clear of the navigation bar.
        if (scrollContent != null) {
            int bottomInset = insets == null ? 0 : insets.getSystemWindowInsetBottom();
            int contentBottom = thirdRow + cardHeight + dp(16) + bottomInset;
            if (scrollContent.getMinimumHeight() != contentBottom) {
                scrollContent.setMinimumHeight(contentBottom);
            }
        }
    }

    /**
     * Called from every applyTopInset, so page styling is re-applied after each layout. Home mode
     * instead forces a header re-tint.
     */
    public void refreshAppearance() {
        if (homeMode) {
            applyHeaderTheme(true);
            return;
        }
        headerTextColor = JJGlassToolbar.matteTextColor(getContext());
        UiComponents.refresh(this);
        styleRoutingCard(aiCard);
        styleRoutingCard(telegramCard);
        if (speedTestCard != null) styleRoutingCard(speedTestCard);
        if (ipQualityCard != null) styleRoutingCard(ipQualityCard);
        if (globeCard != null) globeCard.refreshAppearance();
    }

    private void styleRoutingCard(View card) {
        UiComponents.routingCard(card);
    }

    /**
     * Recursive walk. TextViews get text colours, and plain leaf views such as the dividers get
     * the border colour as background. Each setter runs only when the current value differs, so
     * repeated calls do not trigger redraws.
     */
    private void tintHeader(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Labels carry the subtitle id from rateSection, so they take the secondary colour.
            // Values and any other text take the cached header text colour.
            int color = view.getId() == R.id.item_jj_subtitle
                    ? ThemePalette.secondary(getContext()) : headerTextColor;
            if (text.getCurrentTextColor() != color) text.setTextColor(color);
        } else if (!(view instanceof ViewGroup)) {
            int border = ThemePalette.border(getContext());
            Drawable background = view.getBackground();
            if (!(background instanceof ColorDrawable) || ((ColorDrawable) background).getColor() != border) {
                view.setBackgroundColor(border);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                tintHeader(group.getChildAt(index));
            }
        }
    }

    private LinearLayout rateSection(Context context, String label, String value) {
        return rateSection(context, label, value, 12, 24);
    }

    /**
     * Builds a centered column with the label at index 0 and the value at index 1. The constructor
     * reads the value back by that index.
     */
    private LinearLayout rateSection(Context context, String label, String value, float labelSize, float valueSize) {
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setGravity(Gravity.CENTER);
        // The ids decide the colour tintHeader chooses for each line.
        section.addView(text(context, label, labelSize, false, R.id.item_jj_subtitle), wrapCentered());
        TextView valueView = text(context, value, valueSize, true, R.id.item_jj_name);
        // Applies the shrunken unit span to the starting value, which text() set as plain text.
        setValue(valueView, value);
        valueView.setLetterSpacing(-.03f);
        LinearLayout.LayoutParams valueParams = wrapCentered();
        valueParams.topMargin = dp(7);
        section.addView(valueView, valueParams);
        return section;
    }

    /**
     * Bold text marks a value line. It uses the medium sans-serif face and the primary text
     * colour, while labels keep the secondary colour.
     */
    private TextView text(Context context, String value, float sp, boolean bold, int id) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setGravity(Gravity.CENTER);
        view.setText(value);
        view.setTextColor(bold ? ThemePalette.text(context) : ThemePalette.secondary(context));
        view.setTextSize(sp);
        view.setMaxLines(1);
        view.setIncludeFontPadding(false);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            view.setLetterSpacing(-.025f);
            // Tabular figures give every digit the same width, so values that change each second
            // do not shift sideways.
            view.setFontFeatureSettings("tnum");
        }
        return view;
    }

    private LinearLayout.LayoutParams wrapCentered() {
        return new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    }

    /**
     * Never shrinks below 180dp. At font scale 1.3 it is 234dp. The node list padding in
     * installHome follows the same value.
     */
    private int homeHeight() {
        return dp(180 * Math.max(1f, getResources().getConfiguration().fontScale));
    }

    /**
     * Rounds to the nearest pixel. For example, 6dp at density 2.75 is 16.5, which rounds to 17
     * px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
