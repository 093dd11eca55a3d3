/*
 * Renders a list of rows into a view in slices of roughly 2 ms per frame so long lists never stall
 * one frame. post schedules a task on the lifecycle view; when run, it replaces any task already
 * tagged on the owner. Each run renders rows one at a time, then reposts itself on the next
 * animation frame until every row is done. A task stops as soon as the owner detaches or a newer
 * task takes the tag.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Renders rows in short time slices spread across animation frames. */
public final class DrawerRows implements Runnable {

    /**
     * View tag key marking the owner's active task.
     */
    private static final int TASK_TAG = 2131365769;
    private final View owner;
    private final List<?> rows;
    private final Renderer renderer;
    /**
     * Index of the next row to render; it only moves forward.
     */
    private int next;

    private DrawerRows(View owner, List<?> rows, Renderer renderer) {
        this.owner = owner;
        this.rows = rows;
        this.renderer = renderer;
    }

    public static boolean post(View lifecycle, View owner, List<?> rows, Renderer renderer) {
        DrawerRows task = new DrawerRows(owner, rows, renderer);
        return lifecycle.post(() -> {
            // Skipped when the owner is no longer attached by the time the post runs.
            if (!owner.isAttachedToWindow()) return;
            Object old = owner.getTag(TASK_TAG);
            if (old instanceof DrawerRows) owner.removeCallbacks((DrawerRows) old);
            owner.setTag(TASK_TAG, task);
            task.run();
        });
    }

    @Override
    public void run() {
        if (!owner.isAttachedToWindow() || owner.getTag(TASK_TAG) != this) return;
        ViewGroup group = owner instanceof ViewGroup ? (ViewGroup) owner : null;
        // Layout is suppressed during a slice on API 29 and up to batch layouts; a group already
        // suppressed elsewhere is left alone so this code does not lift someone else's
        // suppression.
        boolean grouped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && group != null && !group.isLayoutSuppressed();
        if (grouped) group.suppressLayout(true);
        long deadline = SystemClock.uptimeMillis() + 2L;
        try {
            // An empty list is passed to the renderer once so it can show its empty state.
            if (rows.isEmpty()) {
                renderer.render(rows);
                return;
            }
            // do-while renders at least one row per slice even past the deadline; rows taking
            // about 0.5 ms each give about four per frame.
            do {
                renderer.render(rows.subList(next, next + 1));
                next++;
            } while (next < rows.size() && SystemClock.uptimeMillis() < deadline);
        } finally {
            if (grouped) group.suppressLayout(false);
            // A replacement run changes the tag, so the old callback must not complete shared work.
            if (next >= rows.size() && owner.getTag(TASK_TAG) == this) owner.setTag(TASK_TAG, null);
        }
        if (next < rows.size()) owner.postOnAnimation(this);
    }

    public interface Renderer {
        void render(List<?> rows);
    }
}
