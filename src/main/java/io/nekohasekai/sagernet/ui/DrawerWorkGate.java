/*
 * Keeps one shared work queue per window root view, stored as a tag on that root, so the drawer
 * and every page under it see the same motion state. Movement starts through a lease from begin or
 * through drawerMoving, and publish or defer hand actions to the queue while movement is active.
 * The queue's schedule callback posts a single animation-frame callback, which drains one item per
 * frame. Observers registered per anchor run only when the moving flag flips. Detaching the root
 * disposes the queue, drops the observers and removes the tag, so the next call builds a fresh
 * state.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;

import androidx.annotation.NonNull;

import io.nekohasekai.sagernet.R;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * One lightweight queue shared by the drawer and every page inside one Activity root.
 */
public final class DrawerWorkGate {
    private DrawerWorkGate() {}

    /**
     * Tag key for the State on the root view; detach clears it only while it still points at the
     * same instance.
     */
    private static final int TAG = R.id.rose_drawer_xfermode;

    private static final class State implements Runnable,
            View.OnAttachStateChangeListener {
        /**
         * The queue calls schedule() whenever it may have work, so frame posting stays inside
         * State.
         */
        final MotionWorkQueue queue = new MotionWorkQueue(this::schedule);
        /**
         * Keyed by view identity, so each anchor holds at most one observer and a second observe
         * call replaces the first.
         */
        final Map<View, Runnable> observers = new IdentityHashMap<>();
        final View root;
        /**
         * Last value reported to observers; movementChanged compares against it so observers fire
         * only on transitions.
         */
        boolean moving;
        /**
         * Guards against posting more than one frame callback at a time.
         */
        boolean posted;

        State(View root) {
            this.root = root;
            root.addOnAttachStateChangeListener(this);
        }

        void movementChanged() {
            boolean now = queue.isMoving();
            if (now == moving) return;
            moving = now;
            // Iterating a snapshot array lets an observer call observe or unobserve without
            // breaking the loop.
            for (Runnable observer : observers.values().toArray(new Runnable[0])) {
                observer.run();
            }
        }

        void schedule() {
            // A detached root is skipped here; onViewAttachedToWindow retries once it is attached
            // again.
            if (posted || !root.isAttachedToWindow() || !queue.hasReadyWork()) return;
            posted = true;
            root.postOnAnimation(this);
        }

        @Override
        public void run() {
            // Cleared before draining, so a schedule call made during drainOne can post the next
            // frame, giving one item per frame.
            posted = false;
            queue.drainOne();
        }

        @Override
        public void onViewAttachedToWindow(@NonNull View view) {
            schedule();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull View view) {
            root.removeCallbacks(this);
            posted = false;
            queue.dispose();
            observers.clear();
            root.removeOnAttachStateChangeListener(this);
            if (root.getTag(TAG) == this) root.setTag(TAG, null);
        }
    }

    /** A movement registration. Close it once the motion finishes. */
    public static final class Lease {
        private final State state;
        private final MotionWorkQueue.Lease lease;

        private Lease(State state, MotionWorkQueue.Lease lease) {
            this.state = state;
            this.lease = lease;
        }

        /**
         * Notifying after the release lets observers see movement stop once the queue reports no
         * active motion.
         */
        public void close() {
            lease.close();
            state.movementChanged();
        }
    }

    /**
     * Going through getRootView makes every anchor in one window share the same State; with create
     * false an unseen root yields null instead of allocating.
     */
    private static State state(View anchor, boolean create) {
        if (anchor == null) return null;
        View root = anchor.getRootView();
        Object tag = root.getTag(TAG);
        if (tag instanceof State) return (State) tag;
        if (!create) return null;
        State created = new State(root);
        root.setTag(TAG, created);
        return created;
    }

    public static Lease begin(View anchor) {
        State state = state(anchor, true);
        Lease lease = new Lease(state, state.queue.begin());
        state.movementChanged();
        return lease;
    }

    public static void drawerMoving(View anchor, boolean moving) {
        // Stopping motion never creates state, because there is nothing to stop on a root without
        // one.
        State state = state(anchor, moving);
        if (state == null) return;
        state.queue.drawerMoving(moving);
        state.movementChanged();
    }

    public static boolean isMoving(View anchor) {
        State state = state(anchor, false);
        return state != null && state.queue.isMoving();
    }

    public static boolean defer(View anchor, Runnable action) {
        State state = state(anchor, false);
        // False when no State exists, so publish then runs the action at once.
        return state != null && state.queue.defer(anchor, action);
    }

    /** Defers the action while movement is active; otherwise runs it directly. */
    public static void publish(View anchor, Runnable action) {
        if (defer(anchor, action)) return;
        action.run();
    }

    public static boolean post(View anchor, View identity, Runnable action) {
        // Returns anchor.post's result; the attachment check is repeated inside because a deferred
        // action may run frames later, after identity has detached.
        return anchor.post(() -> {
            if (!identity.isAttachedToWindow()) return;
            publish(identity, () -> {
                if (identity.isAttachedToWindow()) action.run();
            });
        });
    }

    public static void cancel(View anchor) {
        State state = state(anchor, false);
        if (state != null) state.queue.cancel(anchor);
    }

    public static void observe(View anchor, Runnable observer) {
        state(anchor, true).observers.put(anchor, observer);
    }

    public static void unobserve(View anchor) {
        State state = state(anchor, false);
        if (state != null) state.observers.remove(anchor);
    }
}
