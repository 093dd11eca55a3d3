/*
 * Holds keyed work while motion is in progress, meaning any open lease or a moving drawer, and
 * releases it one item at a time once motion stops. Each key keeps only its latest work, in
 * first-insertion order. The ready callback fires when motion ends or a drained item finishes and
 * work remains, so the caller drains by calling drainOne from it. After dispose nothing is queued
 * and leases are ignored.
 */
package io.nekohasekai.sagernet.ui;

import java.util.LinkedHashMap;
import java.util.Map;

final class MotionWorkQueue {
    private final Runnable ready;
    private final Map<Object, Runnable> pending = new LinkedHashMap<>();
    private int leases;
    private boolean drawerMoving;
    private boolean disposed;

    MotionWorkQueue(Runnable ready) {
        this.ready = ready;
    }

    Lease begin() {
        if (!disposed) leases++;
        return new Lease();
    }

    boolean isMoving() {
        return !disposed && (drawerMoving || leases > 0);
    }

    void drawerMoving(boolean moving) {
        if (disposed || drawerMoving == moving) return;
        drawerMoving = moving;
        signal();
    }

    /**
     * Returning false means run the work now. Any stale entry for the key is dropped so it cannot
     * run later.
     */
    boolean defer(Object key, Runnable work) {
        if (disposed) return false;
        if (!isMoving()) {
            pending.remove(key);
            return false;
        }
        pending.put(key, work);
        return true;
    }

    void cancel(Object key) {
        pending.remove(key);
    }

    boolean hasReadyWork() {
        return !disposed && !isMoving() && !pending.isEmpty();
    }

    void drainOne() {
        if (!hasReadyWork()) return;
        Map.Entry<Object, Runnable> entry = pending.entrySet().iterator().next();
        Runnable work = entry.getValue();
        pending.remove(entry.getKey());
        try {
            work.run();
        } finally {
            // Runs in finally so the next item is still signalled if this work throws.
            signal();
        }
    }

    void dispose() {
        disposed = true;
        pending.clear();
        leases = 0;
        drawerMoving = false;
    }

    private void signal() {
        if (hasReadyWork()) ready.run();
    }

    final class Lease {
        private boolean released;

        /**
         * Repeated closes are ignored, so the lease count cannot drop below its true value.
         */
        void close() {
            if (released) return;
            released = true;
            if (disposed) return;
            leases--;
            signal();
        }
    }
}
