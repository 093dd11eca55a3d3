/*
 * Gives a view a hardware layer only while it is shown and moving. acquire hands out a
 * reference-counted Lease kept in a view tag, so several motion owners share one layer. The layer
 * is dropped when the last owner closes or the view detaches. bind adds a Binding that follows
 * attach state and DrawerWorkGate callbacks. The Binding takes a lease while the view moves and is
 * shown, closes it when motion stops, and retries on the next animation frame if the layer could
 * not be taken.
 */
package io.nekohasekai.sagernet.ui;

import android.util.Log;
import android.view.View;

import io.nekohasekai.sagernet.R;

/** Uses transient GPU layers only while a surface is user-visible and moving. */
public final class DrawerLayers {

    private static final int BIND_TAG = R.id.drawer_layer_bind;
    private static final int LEASE_TAG = R.id.drawer_layer_lease;

    private DrawerLayers() {}

    /** Reference-counted optional GPU layer; null means ordinary rendering. */
    public static Lease acquire(View view) {
        // A layer is only taken for an attached, hardware-accelerated view with a nonzero size.
        // For example, a view not yet measured (width 0) gets null and renders normally.
        if (view == null || !view.isAttachedToWindow() || !view.isHardwareAccelerated()
                || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Object existing = view.getTag(LEASE_TAG);
        // Another owner already holds the layer, so it is shared by raising the count instead of
        // setting the layer type again.
        if (existing instanceof Lease lease) {
            lease.users++;
            return lease;
        }
        // A layer type that some other code set is left alone, since a later release would reset
        // it to none.
        if (view.getLayerType() != View.LAYER_TYPE_NONE) return null;
        Lease lease = new Lease(view);
        try {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            view.setTag(LEASE_TAG, lease);
            view.addOnAttachStateChangeListener(lease);
            return lease;
        } catch (RuntimeException error) {
            // release detaches the half-built lease from the view, and null tells the caller to
            // render normally.
            lease.release();
            Log.w("DrawerLayers", "Optional layer unavailable", error);
            return null;
        }
    }

    /** Bind a view so it holds a layer while it is shown and moving. */
    public static void bind(View view) {
        // Binding twice does nothing; the tag keeps one Binding per view.
        if (view.getTag(BIND_TAG) != null) return;
        Binding binding = new Binding(view);
        view.setTag(BIND_TAG, binding);
        view.addOnAttachStateChangeListener(binding);
        // A view that is already attached gets no attach callback, so observing starts here.
        if (view.isAttachedToWindow()) binding.onViewAttachedToWindow(view);
    }

    private static final class Binding implements View.OnAttachStateChangeListener, Runnable {
        final View view;
        /**
         * Passes false, so this retry never schedules another one.
         */
        final Runnable afterLayout = () -> {
            pending = false;
            update(false);
        };
        Lease lease;
        boolean pending;

        Binding(View view) {
            this.view = view;
        }

        @Override
        public void onViewAttachedToWindow(View attached) {
            DrawerWorkGate.observe(view, this);
            run();
        }

        @Override
        public void onViewDetachedFromWindow(View detached) {
            DrawerWorkGate.unobserve(view);
            clear();
        }

        @Override
        public void run() {
            update(true);
        }

        void update(boolean post) {
            // Moving and shown takes a lease once. Moving but hidden keeps any lease it has. Not
            // moving drops it.
            if (DrawerWorkGate.isMoving(view) && view.isShown()) {
                if (lease == null) lease = acquire(view);
            } else if (!DrawerWorkGate.isMoving(view)) {
                clear();
            }
            // Retry on the next animation frame when the layer could not be acquired yet.
            if (post && lease == null && !pending && DrawerWorkGate.isMoving(view)
                    && view.isHardwareAccelerated()) {
                pending = true;
                view.postOnAnimation(afterLayout);
            }
        }

        void clear() {
            // Cancels a queued retry first, so a late frame cannot take a lease after detach or
            // after motion stopped.
            view.removeCallbacks(afterLayout);
            pending = false;
            if (lease != null) {
                lease.close();
                lease = null;
            }
        }
    }

    /** Token for one visible motion owner. */
    public static final class Lease implements View.OnAttachStateChangeListener {

        private View view;
        /**
         * Starts at one for the creating owner, and each shared acquire adds one.
         */
        private int users = 1;

        private Lease(View owner) {
            view = owner;
        }

        /** Release only after the final motion owner lets go. */
        public void close() {
            // After a detach the view is null, so a late close does nothing and the count does not
            // go below zero.
            if (view != null && --users == 0) release();
        }

        private void release() {
            View owner = view;
            if (owner == null) return;
            view = null;
            owner.removeOnAttachStateChangeListener(this);
            // Only the lease still recorded on the view resets the layer type, so a stale lease
            // cannot strip a newer one's layer.
            if (owner.getTag(LEASE_TAG) != this) return;
            owner.setTag(LEASE_TAG, null);
            if (owner.getLayerType() == View.LAYER_TYPE_HARDWARE) {
                owner.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }

        @Override
        public void onViewAttachedToWindow(View owner) {
        }

        @Override
        public void onViewDetachedFromWindow(View owner) {
            // Detach drops the layer however many owners remain, and their later close calls do
            // nothing.
            release();
        }
    }
}
