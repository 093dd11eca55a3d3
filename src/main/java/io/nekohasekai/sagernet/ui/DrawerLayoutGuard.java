/*
 * Freezes layout of a ViewGroup with suppressLayout while a drag or transition runs over it. Each
 * group has one Hold, kept in a view tag, which counts the Lease objects handed out for it.
 * Suppression is lifted when that count reaches zero or the group detaches. slide ties a lease on
 * the root coordinator to the intermediate frames of a page's slide: it is taken on the first
 * progress strictly between 0 and 1 and closed at either end.
 */
package io.nekohasekai.sagernet.ui;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import io.nekohasekai.sagernet.R;

/** Suppresses layout of the backdrop while a drag or transition is in progress. */
public final class DrawerLayoutGuard {

    private static final int HOLD_TAG = R.id.drawer_layout_guard;
    private static final int SLIDE_TAG = R.id.drawer_layout_guard_slide;

    private DrawerLayoutGuard() {}

    /** Holds one suppressed grouping for the lifetime of a drag or transition. */
    public static Lease acquire(ViewGroup group) {
        // suppressLayout and isLayoutSuppressed are public API from Android Q, so older releases
        // get null and lay out as usual.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || group == null || !group.isAttachedToWindow()) return null;
        Object existing = group.getTag(HOLD_TAG);
        if (existing instanceof Hold hold) return new Lease(hold);
        // Suppression that some other code set is not taken over, because releasing it would turn
        // it off under that code.
        if (group.isLayoutSuppressed()) return null;
        Hold hold = new Hold(group);
        group.setTag(HOLD_TAG, hold);
        group.addOnAttachStateChangeListener(hold);
        group.suppressLayout(true);
        return new Lease(hold);
    }

    /**
     * Freezes the backdrop only while the physical slide owns an intermediate
     * frame. The single cancellation token is cleared at either endpoint.
     */
    public static void slide(View page, float progress) {
        Slide slide = page.getTag(SLIDE_TAG) instanceof Slide value ? value : null;
        // For example, progress 0.4 creates the token, 0.7 finds it and returns, and 1.0 closes it
        // and lifts the hold.
        if (progress <= 0f || progress >= 1f) {
            if (slide != null) slide.close(page);
            return;
        }
        if (slide != null) return;
        Lease lease = background(page);
        if (lease == null) return;
        slide = new Slide(lease);
        page.setTag(SLIDE_TAG, slide);
        page.addOnAttachStateChangeListener(slide);
    }

    public static Lease background(View page) {
        if (page == null) return null;
        // The coordinator is looked up from the page's root view, so any page in the same window
        // reaches the same group.
        View coordinator = page.getRootView().findViewById(R.id.coordinator);
        return coordinator instanceof ViewGroup group ? acquire(group) : null;
    }

    public static final class Lease {

        private Hold hold;

        private Lease(Hold value) {
            hold = value;
            value.users++;
        }

        public void close() {
            Hold value = hold;
            // A lease forgets its hold on the first close, so a second close cannot lower the
            // shared count again.
            if (value == null) return;
            hold = null;
            if (--value.users == 0) value.release();
        }
    }

    private static final class Hold implements View.OnAttachStateChangeListener {

        ViewGroup view;
        int users;

        Hold(ViewGroup group) {
            view = group;
        }

        void release() {
            ViewGroup group = view;
            if (group == null) return;
            view = null;
            group.removeOnAttachStateChangeListener(this);
            // A hold no longer recorded on the group leaves suppression to whatever replaced it.
            if (group.getTag(HOLD_TAG) != this) return;
            group.setTag(HOLD_TAG, null);
            group.suppressLayout(false);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Detach lifts suppression even while leases are open. Their later close still lowers
            // the count, but release then finds view null and returns.
            release();
        }
    }

    private static final class Slide implements View.OnAttachStateChangeListener {

        Lease lease;

        Slide(Lease value) {
            lease = value;
        }

        void close(View view) {
            Lease value = lease;
            if (value != null) {
                lease = null;
                value.close();
            }
            view.removeOnAttachStateChangeListener(this);
            // Clearing the tag lets the next intermediate frame start a new token.
            if (view.getTag(SLIDE_TAG) == this) view.setTag(SLIDE_TAG, null);
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            close(view);
        }
    }
}
