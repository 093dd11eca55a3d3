/*
 * Eased value that moves toward 1 or 0, following the flag last passed to step, and is computed
 * from the uptime clock each time step is called rather than by a timer. Callers poll step for the
 * value and running to know whether to keep asking.
 */
package io.nekohasekai.sagernet.ui;

import android.os.SystemClock;

final class BlurTransition {

    private float value;
    private float start;
    private float target;
    private long since;
    private float duration;

    float step(boolean up) {
        long now = SystemClock.uptimeMillis();
        update(now);
        float next = up ? 1f : 0f;
        if (next != target) {
            start = value;
            target = next;
            since = now;
            // The duration scales with the distance left to travel: a full move from 0 to 1 takes
            // 420ms, and reversing from 0.5 takes 210ms, with a floor of 1ms.
            duration = Math.max(1f, Math.abs(next - start) * 420f);
        }
        return value;
    }

    private void update(long now) {
        if (value == target) return;
        float progress = Math.min(
                1f, Math.max(0f, (now - since) / duration)
        );
        value = start + (target - start) * AppMotion.ease(progress);
        // Snaps to the exact target at the end, so running() turns false.
        if (progress == 1f) value = target;
    }

    boolean running() {
        return value != target;
    }

    /**
     * Jumps straight to 0 without easing.
     */
    void reset() {
        value = 0f;
        start = 0f;
        target = 0f;
    }
}
