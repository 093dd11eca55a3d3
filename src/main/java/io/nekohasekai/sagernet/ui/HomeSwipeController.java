/*
 * Moves two pages sideways under a horizontal swipe and settles them to one side when the finger
 * lifts. onTouch returns 0 when it does not handle an event, 2 on the move that starts a swipe,
 * and 1 when it consumes an event. Host supplies the outgoing and incoming pages, says which
 * direction is allowed and learns whether the swipe committed. distance, from 0 to width, drives
 * both translations through apply, and settle animates distance to 0 or width. Between beginMotion
 * and endMotion a static counter, a work-gate lease and per-page layer leases are held, and
 * endMotion releases all of them.
 */
package io.nekohasekai.sagernet.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Map;
import java.util.WeakHashMap;

public final class HomeSwipeController {
    /**
     * Shared by all instances; isMoving is true while any controller has registered a motion.
     */
    private static int movingControllers;
    public static boolean isMoving() {
        return movingControllers > 0;
    }

    /**
     * Views are weakly keyed, and each Rect is reused as scratch space for getGlobalVisibleRect.
     */
    private static final Map<View, Rect> exclusiveTouches = new WeakHashMap<>();

    public static void exclusiveTouch(View view, boolean active) {
        if (active) {
            exclusiveTouches.put(view, new Rect());
        } else {
            exclusiveTouches.remove(view);
        }
    }

    private static boolean childOwnsGesture(View root, float x, float y) {
        for (Map.Entry<View, Rect> entry : exclusiveTouches.entrySet()) {
            View view = entry.getKey();
            Rect bounds = entry.getValue();
            // A view claims the touch only when it is in the same window root, is shown, and its
            // visible bounds contain the down point.
            if (view.getRootView() == root && view.isShown() && view.getGlobalVisibleRect(bounds)
                    && bounds.contains((int) x, (int) y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * prepareSwipe returns the outgoing page at index 0 and the incoming page at index 1;
     * toAddPage true means a leftward swipe.
     */
    public interface Host {
        View[] prepareSwipe(boolean toAddPage);

        void finishSwipe(boolean toAddPage, boolean committed);

        boolean canSwipe(boolean toAddPage);
    }

    private final Activity activity;
    private final Host host;
    private final float touchSlop;

    private boolean eligible;
    private boolean active;
    private boolean settling;
    private boolean toAddPage;
    private float distance;
    private float width;
    private float startX;
    private float startY;
    /**
     * Set when a touch catches a settling animation; takeoverDistance is the distance at that
     * moment.
     */
    private boolean takeover;
    private float takeoverDistance;
    /**
     * The target of the last settle, reused when a takeover gesture barely moves.
     */
    private boolean settleDestination;
    /**
     * Allows at most one pending layer retry per motion.
     */
    private boolean layerRetry;
    /**
     * Guards the static counter and the lease against a double increment or release.
     */
    private boolean motionRegistered;
    private View outgoing;
    private View incoming;
    private ValueAnimator animator;
    private DrawerWorkGate.Lease motionLease;
    private DrawerLayers.Lease outgoingLayer;
    private DrawerLayers.Lease incomingLayer;

    /**
     * Runs on the next animation frame; it caches only if the swipe is still active, and it does
     * not retry again.
     */
    private final Runnable cacheAfterLayout = () -> {
        layerRetry = false;
        if (active) cachePages(false);
    };

    public HomeSwipeController(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /**
     * Leases are acquired only for pages not yet held; if either lease is null on the first try,
     * one retry is posted for the next frame.
     */
    private void cachePages(boolean allowRetry) {
        if (outgoingLayer == null) {
            outgoingLayer = DrawerLayers.acquire(outgoing);
        }
        if (incomingLayer == null) {
            incomingLayer = DrawerLayers.acquire(incoming);
        }
        if (allowRetry && !layerRetry && (outgoingLayer == null || incomingLayer == null)) {
            layerRetry = true;
            activity.getWindow().getDecorView().postOnAnimation(cacheAfterLayout);
        }
    }

    /**
     * The motion is registered before the host prepares its pages, and it is released when the
     * host returns an unusable array or throws.
     */
    private View[] prepare(boolean toAddPage) {
        beginMotion();
        try {
            View[] pages = host.prepareSwipe(toAddPage);
            if (pages == null || pages.length < 2 || pages[0] == null || pages[1] == null) {
                endMotion();
                return null;
            }
            return pages;
        } catch (RuntimeException | Error error) {
            endMotion();
            throw error;
        }
    }

    private void beginMotion() {
        if (motionRegistered) return;
        motionRegistered = true;
        movingControllers++;
        motionLease = DrawerWorkGate.begin(activity.getWindow().getDecorView());
    }

    /**
     * Layers and any pending retry are released even when no motion is registered; the counter and
     * lease are released once.
     */
    private void endMotion() {
        activity.getWindow().getDecorView().removeCallbacks(cacheAfterLayout);
        layerRetry = false;
        if (outgoingLayer != null) {
            outgoingLayer.close();
            outgoingLayer = null;
        }
        if (incomingLayer != null) {
            incomingLayer.close();
            incomingLayer = null;
        }
        if (!motionRegistered) return;
        motionRegistered = false;
        movingControllers--;
        if (motionLease != null) {
            motionLease.close();
            motionLease = null;
        }
    }

    /**
     * Listeners are removed before cancel so onAnimationEnd does not run; pages return to zero
     * offset, and endMotion runs even if finishSwipe throws.
     */
    public void reset() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        eligible = false;
        active = false;
        settling = false;
        if (outgoing != null) outgoing.setTranslationX(0f);
        if (incoming != null) incoming.setTranslationX(0f);
        try {
            if (outgoing != null && incoming != null) {
                host.finishSwipe(toAddPage, false);
            }
        } finally {
            endMotion();
        }
        outgoing = null;
        incoming = null;
    }

    public int onTouch(MotionEvent event) {
        int action = event.getActionMasked();

        // A touch during settling takes over the motion at once, without waiting for movement slop.
        if (settling) {
            // While settling, every event except a new down is consumed.
            if (action != MotionEvent.ACTION_DOWN) return 1;
            if (animator != null) {
                animator.removeAllListeners();
                animator.removeAllUpdateListeners();
                animator.cancel();
                animator = null;
            }
            settling = false;
            active = true;
            eligible = true;
            takeover = true;
            takeoverDistance = distance;
            // The offset makes the swipe continue from the current distance. With toAddPage,
            // distance 100 and the finger at 300, startX is 400, so the next move still gives 100.
            startX = event.getX() + (toAddPage ? distance : -distance);
            startY = event.getY();
            return 1;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            if (active) reset();
            active = false;
            distance = 0f;
            takeover = false;
            // The direction is fixed at down: the add page when the host allows it, otherwise back
            // toward home.
            toAddPage = host.canSwipe(true);
            // The down point must also lie more than 32 dp from the left edge and 24 dp from the
            // right; at density 3 on a 1080 px window, x must fall between 96 and 1008.
            eligible = (toAddPage || host.canSwipe(false))
                    && !childOwnsGesture(activity.getWindow().getDecorView(), event.getX(), event.getY())
                    && event.getX() > 32f * activity.getResources().getDisplayMetrics().density
                    && event.getX() < activity.getWindow().getDecorView().getWidth()
                    - 24f * activity.getResources().getDisplayMetrics().density;
            startX = event.getX();
            startY = event.getY();
            return 0;
        }

        if (!eligible && !active) return 0;

        if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX() - startX;
            float y = event.getY() - startY;
            if (!active) {
                // A vertical move beyond slop that exceeds the horizontal one drops the gesture
                // entirely.
                if (Math.abs(y) > touchSlop && Math.abs(y) > Math.abs(x)) {
                    eligible = false;
                    return 0;
                }
                // A swipe starts only when the horizontal move passes slop and is at least 1.3
                // times the vertical move; with x 30 and y 20, 30 is at least 26, so it starts.
                if (Math.abs(x) < touchSlop || Math.abs(x) < Math.abs(y) * 1.3f) return 0;
                // An add-page swipe must move left and a home swipe must move right; the wrong
                // direction drops the gesture.
                if (toAddPage ? x >= 0f : x <= 0f) {
                    eligible = false;
                    return 0;
                }
                View[] pages = prepare(toAddPage);
                if (pages == null || pages[0] == null || pages[1] == null) {
                    eligible = false;
                    return 0;
                }
                outgoing = pages[0];
                incoming = pages[1];
                // Width is the larger of the outgoing page width and the window width.
                width = Math.max(pages[0].getWidth(), activity.getWindow().getDecorView().getWidth());
                // A zero width tells the host the swipe did not commit and releases the motion.
                if (width <= 0f) {
                    host.finishSwipe(toAddPage, false);
                    endMotion();
                    outgoing = null;
                    incoming = null;
                    eligible = false;
                    return 0;
                }
                // A no-op when prepare has already registered the motion.
                beginMotion();
                active = true;
                cachePages(true);
                apply(Math.min(Math.abs(x), width));
                return 2;
            }
            x = event.getX() - startX;
            // Movement in the swipe direction, clamped to 0..width, so moving back past the start
            // point holds the pages at 0.
            apply(Math.max(0f, Math.min(width, toAddPage ? -x : x)));
            return 1;
        }

        if (active && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN)) {
            // Commits past 12% of width, so with width 1000 the distance must exceed 120.
            boolean commit = distance > width * 0.12f;
            if (takeover) {
                // After a takeover, a move beyond slop decides by direction: caught at 400 and
                // released at 450 with slop 24, it commits; released at 410, it keeps the previous
                // destination.
                float displacement = distance - takeoverDistance;
                commit = Math.abs(displacement) > touchSlop ? distance > takeoverDistance
                        : settleDestination;
            }
            // Only a lift can commit; a cancel or a second finger always settles back to 0.
            settle(action == MotionEvent.ACTION_UP && commit);
            return 1;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            eligible = false;
        }
        return 0;
    }

    /**
     * Mid-swipe, home is the committed side of a home swipe and the uncommitted side of an
     * add-page swipe.
     */
    public void backToHome() {
        if (settling || active) {
            settle(!toAddPage);
            return;
        }
        if (!host.canSwipe(false)) return;
        View[] pages = prepare(false);
        if (pages == null || pages[0] == null || pages[1] == null) return;
        toAddPage = false;
        outgoing = pages[0];
        incoming = pages[1];
        width = Math.max(pages[0].getWidth(), activity.getWindow().getDecorView().getWidth());
        if (width <= 0f) {
            host.finishSwipe(false, false);
            endMotion();
            outgoing = null;
            incoming = null;
            return;
        }
        beginMotion();
        active = true;
        cachePages(true);
        // Starts from 0 so the settle animates across the full width.
        apply(0f);
        settle(true);
    }

    /**
     * With width 1000 and value 300, an add-page swipe puts outgoing at -300 and incoming at 700,
     * and the other direction uses 300 and -700; unchanged values return early.
     */
    private void apply(float value) {
        if (distance == value
                && outgoing.getTranslationX() == (toAddPage ? -value : value)
                && incoming.getTranslationX() == (toAddPage ? width - value : value - width)) return;
        distance = value;
        outgoing.setTranslationX(toAddPage ? -value : value);
        incoming.setTranslationX(toAddPage ? width - value : value - width);
    }

    private void stopAnimator() {
        if (animator == null) return;
        animator.removeAllListeners();
        animator.removeAllUpdateListeners();
        animator.cancel();
        animator = null;
    }

    private void settle(boolean commit) {
        stopAnimator();
        settleDestination = commit;
        settling = true;
        float end = commit ? width : 0f;
        animator = ValueAnimator.ofFloat(distance, end);
        // Duration scales with the remaining distance, 300 ms for a full width with a floor of
        // 120; with width 1000, settling from 200 to 1000 takes 240 ms.
        animator.setDuration(Math.max(120, Math.round(300f * Math.abs(end - distance) / width)));
        AppMotion.interpolate(animator, AppMotion.CURVE);
        animator.addUpdateListener(value -> apply((float) value.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ignores the end of any animator that has since been replaced.
                if (HomeSwipeController.this.animator != animation) return;
                // Offsets are cleared before the host is told the result, and endMotion runs even
                // if finishSwipe throws.
                outgoing.setTranslationX(0f);
                incoming.setTranslationX(0f);
                try {
                    host.finishSwipe(toAddPage, commit);
                } finally {
                    endMotion();
                }
                animator = null;
                active = false;
                eligible = false;
                settling = false;
                outgoing = null;
                incoming = null;
            }
        });
        ReferenceMotion.apply(animator);
        animator.start();
    }
}
