/*
 * Adapts the frame-sliced row scheduler to route rules by passing each slice of rows and the
 * target column to the activity's route rule renderer.
 */
package io.nekohasekai.sagernet.ui;

import android.widget.LinearLayout;

import java.util.List;

/** Renders route rule rows into the drawer column. */
public final class DrawerRuleRenderer implements DrawerRows.Renderer {

    private final MainActivity activity;
    private final LinearLayout column;

    public DrawerRuleRenderer(MainActivity activity, LinearLayout column) {
        this.activity = activity;
        this.column = column;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void render(List list) {
        activity.renderRouteRuleRows(list, column);
    }
}
