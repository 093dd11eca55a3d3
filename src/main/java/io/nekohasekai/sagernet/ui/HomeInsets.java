package io.nekohasekai.sagernet.ui;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Keeps a view's top padding at least as large as the inset bound to it, whatever top inset is
 * applied to it afterwards.
 */
public final class HomeInsets {
    /**
     * Weak keys let bound views be collected without an unbind call.
     */
    private static final WeakHashMap<View, Integer> dashboardInsets = new WeakHashMap<>();

    public static void bind(View view, int dashboardTopInset) {
        dashboardInsets.put(view, dashboardTopInset);
        apply(view, dashboardTopInset, view.getPaddingBottom());
    }

    public static void apply(View view, int cumulativeTopInset, int bottomInset) {
        Integer dashboard = dashboardInsets.get(view);
        // Bound 48 with 24 applied gives 48; with 80 applied it gives 80.
        int top = dashboard == null ? cumulativeTopInset
                : Math.max(cumulativeTopInset, dashboard);
        // Skipping unchanged padding avoids a needless layout request.
        if (view.getPaddingTop() == top && view.getPaddingBottom() == bottomInset) return;
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), bottomInset);
    }

    private HomeInsets() {
    }
}
