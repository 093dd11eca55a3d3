/*
 * Animates a glass capsule from its current bounds to target bounds while fading a page in or out
 * against an optional shield view. start builds a State, records it in a view tag and prepares it.
 * The capsule is laid out once at the union of the old and new bounds, then clipped and shifted on
 * each frame, while a clickable overlay on the ceiling blocks touches. The animator starts on the
 * next pre-draw, after that layout pass. A new start during a run takes over the running State's
 * bounds, alpha, shield width and vertical offsets, so the motion goes on without a jump.
 */
package io.nekohasekai.sagernet.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.Map;

import io.nekohasekai.sagernet.R;
import kotlin.jvm.functions.Function0;

/** Morphs the glass capsule between bounds while cross-fading its page and menu. */
public final class DrawerMorph {

    private static final int STATE_TAG = R.id.jj_drawer_profile_morph;

    private static final long OPEN_MS = 630L;

    private static final long CLOSE_MS = 480L;

    private static State state(View view) {
        return view.getTag(STATE_TAG) instanceof State s ? s : null;
    }

    /** Start morphing the capsule to the target bounds, taking over any running morph. */
    public static ValueAnimator start(JJGlassCapsule capsule, ViewGroup ceiling,
            View content, View shield, Rect target, Rect menuBounds, boolean open,
            Function0<?> onEnd) {
        // A morph already running on this capsule is taken over instead of being allowed to
        // finish.
        State replace = state(capsule);
        // A fresh open with a shield starts the page invisible; without a shield, or when closing,
        // the page starts opaque.
        var startAlpha = open && shield != null ? 0f : 1f;
        // -1 marks that there is no shield; the width is only restored when a shield exists.
        var startShield = shield == null ? -1 : shield.getLayoutParams().width;
        Rect from;
        Rect touched;
        if (replace != null) {
            // Continues from what the old morph last drew, not from the layout params, which hold
            // the old run's union bounds.
            from = new Rect(replace.current);
            startAlpha = replace.page.getAlpha();
            startShield = replace.shieldWidth;
            touched = new Rect(replace.layout);
            // stop(false) keeps the page transforms and clip, so the new first frame matches the
            // current picture. Only the old run's leases and listeners go.
            replace.stop(false);
        } else {
            var old = (ViewGroup.MarginLayoutParams) capsule.getLayoutParams();
            // A non-positive params size, such as MATCH_PARENT or WRAP_CONTENT, falls back to the
            // measured size.
            var capsuleWidth = old.width > 0 ? old.width : capsule.getWidth();
            var capsuleHeight = old.height > 0 ? old.height : capsule.getHeight();
            from = new Rect(old.leftMargin, old.topMargin, old.leftMargin + capsuleWidth,
                    old.topMargin + capsuleHeight);
            touched = new Rect(from);
        }
        // Covers both endpoints so one layout serves the whole run. For example, from (0,0,100,50)
        // to (20,10,200,300) gives (0,0,200,300).
        touched.union(target);
        var run = new State(capsule, ceiling, content, shield, from, new Rect(target),
                touched,
                new Rect(menuBounds), open, startAlpha, startShield, onEnd, replace);
        // Set before prepare, so the identity check in onPreDraw and a call to reset both find
        // this State.
        capsule.setTag(STATE_TAG, run);
        try {
            run.prepare();
        } catch (RuntimeException error) {
            // A failed prepare undoes what was applied and clears the tag before the error is
            // rethrown.
            run.stop(true);
            throw error;
        }
        return run.animator;
    }

    public static void reset(JJGlassCapsule capsule) {
        var current = state(capsule);
        if (current != null) current.stop(true);
    }

    /**
     * Removes cached RosePalette entries for the whole subtree by reading its static states map
     * through reflection. Any failure leaves the cache as it is.
     */
    private static void dropPaletteCache(View root) {
        try {
            var field = RosePalette.class.getDeclaredField("states");
            field.setAccessible(true);
            var states = (Map<?, ?>) field.get(null);
            if (states != null) dropCache(states, root);
        } catch (Throwable ignored) {
        }
    }

    private static void dropCache(Map<?, ?> states, View view) {
        states.remove(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) dropCache(states, group.getChildAt(i));
        }
    }

    /**
     * Sets physical and relative margins to agree, so the left offset holds in either direction.
     * For example, left 32 under RTL gives start 0 and end 32, and end is the left side there.
     */
    private static void setPhysicalMargins(FrameLayout.LayoutParams params, int left, int top,
            View host) {
        params.leftMargin = left;
        params.topMargin = top;
        params.bottomMargin = 0;
        params.rightMargin = 0;
        var rtl = host.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        params.setMarginStart(rtl ? 0 : left);
        params.setMarginEnd(rtl ? left : 0);
    }

    private static void resetTransform(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    private static int lerp(int a, int b, float f) {
        return Math.round(a + (b - a) * f);
    }

    private static final class State implements ViewTreeObserver.OnPreDrawListener,
            View.OnAttachStateChangeListener {

        final JJGlassCapsule capsule;
        final ViewGroup ceiling;
        final View page;
        final View shield;
        final View shieldView;
        final Rect from;
        final Rect target;
        /**
         * Union of the start and target bounds. The capsule's layout params hold it during the
         * run, and frames place the views relative to its corner.
         */
        final Rect layout;
        final Rect shieldTarget;
        final boolean open;
        final float startPageAlpha;
        final int shieldWidth;
        final Function0<?> onEnd;
        /**
         * Bounds shown on the latest frame, from which a takeover starts.
         */
        final Rect current;
        final Rect clip = new Rect();
        final DrawerMotion.Track lx;
        final DrawerMotion.Track ty;
        final DrawerMotion.Track rx;
        final DrawerMotion.Track by;
        final DrawerMotion.Track alpha;
        final DrawerMotion.Track pageY;
        final DrawerMotion.Track shieldY;
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        /**
         * These are held from prepare until release, and each is nulled when closed.
         */
        DrawerWorkGate.Lease motion;
        DrawerOutline.Scope outline;
        DrawerLayers.Lease pageLayer;
        DrawerLayers.Lease shieldLayer;
        ViewTreeObserver observer;
        /**
         * stopped marks a cancelled or replaced run and done a finished one; each guard blocks the
         * other path.
         */
        boolean stopped;
        boolean done;
        /**
         * Raw t of the latest frame, read by a takeover to resume pageY and shieldY.
         */
        float progress;

        State(JJGlassCapsule capsule, ViewGroup ceiling, View page, View shield, Rect from,
                Rect target, Rect layout, Rect shieldTarget, boolean open, float startPageAlpha,
                int shieldWidth, Function0<?> onEnd, State replace) {
            this.capsule = capsule;
            this.ceiling = ceiling;
            this.page = page;
            this.shield = shield;
            this.from = from;
            this.target = target;
            this.layout = layout;
            this.shieldTarget = shieldTarget;
            this.open = open;
            this.startPageAlpha = startPageAlpha;
            this.shieldWidth = shieldWidth;
            this.onEnd = onEnd;
            current = new Rect(from);
            // Clickable overlay that swallows touches while the morph runs.
            shieldView = new View(capsule.getContext());
            shieldView.setClickable(true);
            var duration = open ? OPEN_MS : CLOSE_MS;
            if (replace != null) {
                // Shorten the duration by how much of the fade remains.
                duration = Math.max(140, Math.round(duration
                        * (float) Math.sqrt(Math.abs((open ? 1f : 0f) - startPageAlpha))));
            }
            // Reading the old tracks at the old raw progress gives exactly the offsets last drawn.
            var phase = replace == null ? 0f : replace.progress;
            lx = new DrawerMotion.Track(from.left, target.left);
            ty = new DrawerMotion.Track(from.top, target.top);
            rx = new DrawerMotion.Track(from.right, target.right);
            by = new DrawerMotion.Track(from.bottom, target.bottom);
            alpha = new DrawerMotion.Track(startPageAlpha, open ? 1f : 0f);
            var dp = capsule.getContext().getResources().getDisplayMetrics().density;
            // Opening raises the page from 10 dp below to rest, and closing sinks it by 6 dp.
            pageY = new DrawerMotion.Track(replace == null
                    ? (open ? 10f * dp : 0f) : replace.pageY.value(phase),
                    open ? 0f : 6f * dp);
            // The shield rises 4 dp while the page opens and settles back to 0 on close.
            shieldY = new DrawerMotion.Track(replace == null
                    ? (open ? 0f : -4f * dp) : replace.shieldY.value(phase),
                    open ? -4f * dp : 0f);
            animator.setDuration(duration);
            // Time stays linear because frame applies AppMotion.ease itself, per track.
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(value -> {
                // Frames after a stop are ignored, so a replaced State cannot move views that the
                // new State now drives.
                if (!stopped) frame((Float) value.getAnimatedValue());
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    stop(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // onAnimationEnd also fires after a cancel, and the stopped flag keeps that
                    // from finishing a replaced run.
                    if (!stopped) finish();
                }
            });
        }

        void prepare() {
            // Sampling stays paused for the whole run and is resumed in both finish and stop.
            capsule.setSamplingPaused(true);
            motion = DrawerWorkGate.begin(capsule);
            outline = DrawerOutline.acquire(capsule);
            RosePalette.prepareForDisplay(page);
            if (shield != null) RosePalette.prepareForDisplay(shield);
            // Drops any queued property animation and its end action, so they cannot fight this
            // morph's alpha and translation.
            page.animate().withEndAction(null).cancel();
            page.setVisibility(View.VISIBLE);
            if (shield != null) {
                shield.animate().withEndAction(null).cancel();
                shield.setVisibility(View.VISIBLE);
                var widthParams = shield.getLayoutParams();
                // The shield is sized once to the menu bounds' width minus the capsule's
                // horizontal padding, at least 1 px, and stays at that width through the run.
                var start = Math.max(1, shieldTarget.width() - capsule.getPaddingLeft()
                        - capsule.getPaddingRight());
                if (widthParams.width != start) {
                    widthParams.width = start;
                    shield.setLayoutParams(widthParams);
                }
            }
            var capsuleParams = (FrameLayout.LayoutParams) capsule.getLayoutParams();
            // TOP|LEFT gravity makes the margins offsets from the parent's top-left corner.
            capsuleParams.gravity = Gravity.TOP | Gravity.LEFT;
            capsuleParams.leftMargin = layout.left;
            capsuleParams.topMargin = layout.top;
            capsuleParams.bottomMargin = 0;
            capsuleParams.rightMargin = 0;
            setPhysicalMargins(capsuleParams, layout.left, layout.top, capsule);
            capsuleParams.width = layout.width();
            capsuleParams.height = layout.height();
            capsule.setLayoutParams(capsuleParams);
            ceiling.addView(shieldView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
            capsule.addOnAttachStateChangeListener(this);
            // Applies frame 0 now, so the first draw after relayout already shows the start bounds
            // and alpha.
            frame(0f);
            observer = capsule.getViewTreeObserver();
            // The animator waits for a pre-draw, so the new layout params are in effect before any
            // frame runs.
            observer.addOnPreDrawListener(this);
        }


        @Override
        public boolean onPreDraw() {
            // The listener fires once, and returning true lets this frame draw.
            removePreDraw();
            // A morph that was stopped or replaced before its first draw never starts.
            if (stopped || state(capsule) != this) return true;
            // Layers are taken here, after layout, because acquire refuses views with no size. For
            // a null shield it returns null.
            pageLayer = DrawerLayers.acquire(page);
            shieldLayer = DrawerLayers.acquire(shield);
            DrawerMorph.dropPaletteCache(page);
            RosePalette.prepare(page);
            if (shield != null) {
                DrawerMorph.dropPaletteCache(shield);
                RosePalette.prepare(shield);
            }
            // The palette is dropped and prepared again 120 ms after the next animation frame.
            page.postOnAnimation(() -> page.postDelayed(() -> {
                DrawerMorph.dropPaletteCache(page);
                RosePalette.prepare(page);
                if (shield != null) {
                    DrawerMorph.dropPaletteCache(shield);
                    RosePalette.prepare(shield);
                }
            }, 120L));
            animator.start();
            return true;
        }

        void removePreDraw() {
            // Removing a listener from a tree observer that is no longer alive throws, so only a
            // live observer is touched.
            if (observer != null && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            observer = null;
        }

        void frame(float t) {
            progress = t;
            var eased = AppMotion.ease(t);
            current.set(
                    Math.round(lx.at(eased)),
                    Math.round(ty.at(eased)),
                    Math.round(rx.at(eased)),
                    Math.round(by.at(eased)));
            clip.set(current);
            // The clip is in the capsule's own coordinates, which start at layout's corner. For
            // example, layout (10,20,…) with current (30,40,…) gives a clip at left 20, top 20 and
            // dx = dy = 20.
            clip.offset(-layout.left, -layout.top);
            capsule.setMorphClip(clip);

            var dx = (float) (current.left - layout.left);
            var dy = (float) (current.top - layout.top);
            // Opening fades the page in over the last 70 % of the time, so it is still at its
            // start alpha at t = .3. Closing fades it out within the first 45 %, reaching 0 at
            // t = .45. Both run along the alpha track, which starts at the page's alpha, so a
            // reversal goes on from there. The shield gets the complementary alpha.
            var pagePhase = alpha.at(open
                    ? AppMotion.ease(Math.max(0f, (t - .3f) / .7f))
                    : 1f - AppMotion.ease(Math.max(0f, 1f - t / .45f)));
            var dp = capsule.getResources().getDisplayMetrics().density;
            page.setTranslationX(dx);
            // A faded page sits lower: alpha 0 adds the full 20 dp, alpha 1 adds nothing.
            page.setTranslationY(dy + pageY.at(eased) + 20f * (1f - pagePhase) * dp);
            page.setAlpha(pagePhase);
            if (shield != null) {
                shield.setTranslationX(dx);
                shield.setTranslationY(dy + shieldY.at(eased));
                shield.setAlpha(1f - pagePhase);
            }
        }


        /**
         * Runs once and never after a stop. It snaps to t = 1, tears the run down, then makes the
         * target bounds the real layout.
         */
        void finish() {
            if (done || stopped) return;
            done = true;
            frame(1f);
            capsule.setSamplingPaused(false);
            removePreDraw();
            capsule.removeOnAttachStateChangeListener(this);
            ceiling.removeView(shieldView);
            capsule.setTag(STATE_TAG, null);
            capsule.setMorphClip(null);
            resetTransform(page);
            if (shield != null) {
                restoreShieldWidth();
                resetTransform(shield);
            }
            var finalParams = (FrameLayout.LayoutParams) capsule.getLayoutParams();
            // The union layout gives way to the target bounds now that no clip is set.
            setPhysicalMargins(finalParams, target.left, target.top, capsule);
            finalParams.width = target.width();
            finalParams.height = target.height();
            capsule.setLayoutParams(finalParams);
            // An open ends with only the page visible, a close with only the shield visible.
            page.setVisibility(open ? View.VISIBLE : View.GONE);
            if (shield != null) shield.setVisibility(open ? View.GONE : View.VISIBLE);
            try {
                if (onEnd != null) onEnd.invoke();
            } finally {
                // The leases are released even if onEnd throws.
                release();
            }
        }

        void stop(boolean cleanup) {
            // A finished run has already released everything.
            if (done) return;
            capsule.setSamplingPaused(false);
            // Only the first stop tears down. A repeat, such as the cancel callback fired by
            // animator.cancel below, reaches only the cleanup part.
            if (!stopped) {
                stopped = true;
                removePreDraw();
                capsule.removeOnAttachStateChangeListener(this);
                // Removed on the next loop turn: a detach stops the morph while the ceiling walks
                // its children, and removing one of them then breaks that walk.
                ceiling.post(() -> ceiling.removeView(shieldView));
                animator.cancel();
                release();
            }
            // Without cleanup, the tag, clip and transforms stay for a takeover to continue from.
            if (!cleanup) return;
            capsule.setTag(STATE_TAG, null);
            capsule.setMorphClip(null);
            resetTransform(page);
            if (shield != null) {
                restoreShieldWidth();
                resetTransform(shield);
            }
        }

        void restoreShieldWidth() {
            // Restores the width recorded at start, which for a chain of takeovers is the width
            // from before the first morph.
            var shieldParams = shield.getLayoutParams();
            if (shieldParams.width != shieldWidth) {
                shieldParams.width = shieldWidth;
                shield.setLayoutParams(shieldParams);
            }
        }

        /**
         * Each lease is nulled after closing, so a second release does nothing.
         */
        void release() {
            if (outline != null) {
                outline.close();
                outline = null;
            }
            if (pageLayer != null) {
                pageLayer.close();
                pageLayer = null;
            }
            if (shieldLayer != null) {
                shieldLayer.close();
                shieldLayer = null;
            }
            if (motion != null) {
                motion.close();
                motion = null;
            }
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // A detach stops the run and fully restores the views.
            stop(true);
        }
    }
}
