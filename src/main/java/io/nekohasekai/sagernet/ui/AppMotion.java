/*
 * Gives the app one easing curve and applies it to view property animators, Animators, view
 * Animations and nested sets. It also stretches scroller durations and prepares dialog windows
 * before showing them. The curve solves a cubic for its parameter, and ease then shapes the result
 * as a cubic ease-out.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Interpolator;

public final class AppMotion {

    /**
     * Wraps ease so the curve can be set on any Android animation API that takes an Interpolator.
     */
    public static final class Curve implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            return ease(input);
        }
    }

    /**
     * One stateless instance is shared by every helper below.
     */
    public static final Interpolator CURVE = new Curve();

    private AppMotion() {
    }

    // Solves the curve's x(t) = x for t by Newton steps, falling back to bisection.
    private static double parameter(float x) {
        // The cubic 0.58t³ − 0.06t² + 0.48t rises from 0 at t = 0 to 1 at t = 1, so [0, 1]
        // brackets the root. For x = 0.5 the first step gives −0.2025, raises low to 0.5 and moves
        // t to about 0.737.
        double low = 0, high = 1, t = x;
        for (int i = 0; i < 12; i++) {
            double value = ((0.58 * t - 0.06) * t + 0.48) * t - x;
            if (Math.abs(value) < 1e-8) return t;
            if (value > 0) high = t;
            else low = t;
            double derivative = (1.74 * t - 0.12) * t + 0.48;
            double next = t - value / derivative;
            // A Newton step that lands outside the current bracket is replaced by its midpoint, so
            // t stays within [0, 1].
            t = (next > low && next < high) ? next : (low + high) * 0.5;
        }
        return t;
    }

    public static float ease(float x) {
        // The negated test also sends NaN to 0.
        if (!(x > 0)) return 0;
        if (x >= 1) return 1;
        // Output is 1 − (1 − t)³. For x = 0.5 the parameter settles near 0.68, giving roughly
        // 0.97.
        double u = 1 - parameter(x);
        return (float) (1 - u * u * u);
    }

    public static android.view.ViewPropertyAnimator animate(android.view.View view) {
        return interpolate(view.animate(), null);
    }

    /**
     * Each interpolate overload installs CURVE whatever interpolator is passed.
     */
    public static android.view.ViewPropertyAnimator interpolate(android.view.ViewPropertyAnimator animator, android.animation.TimeInterpolator interpolator) {
        return animator.setInterpolator(CURVE);
    }

    public static void interpolate(android.animation.Animator animator, android.animation.TimeInterpolator interpolator) {
        animator.setInterpolator(CURVE);
    }

    public static void interpolate(android.view.animation.Animation animation, android.view.animation.Interpolator interpolator) {
        animation.setInterpolator(CURVE);
    }

    /**
     * Sets the curve on the set itself and recursively on every child animator.
     */
    public static void prepare(android.animation.Animator animator) {
        animator.setInterpolator(CURVE);
        if (animator instanceof android.animation.AnimatorSet) {
            for (android.animation.Animator child : ((android.animation.AnimatorSet) animator).getChildAnimations()) {
                prepare(child);
            }
        }
    }

    public static android.view.animation.Animation prepare(android.view.animation.Animation animation) {
        animation.setInterpolator(CURVE);
        if (animation instanceof android.view.animation.AnimationSet) {
            for (android.view.animation.Animation child : ((android.view.animation.AnimationSet) animation).getAnimations()) {
                prepare(child);
            }
        }
        return animation;
    }

    public static void start(android.view.View view, android.view.animation.Animation animation) {
        view.startAnimation(prepare(animation));
    }

    /**
     * Scales by 1.5 and clamps the result to 0 through Integer.MAX_VALUE, so 200 becomes 300 and a
     * negative duration becomes 0.
     */
    public static int settleDuration(int duration) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Math.round(duration * 1.5)));
    }

    public static void settle(android.widget.OverScroller scroller, int startX, int startY, int dx, int dy, int duration) {
        scroller.startScroll(startX, startY, dx, dy, settleDuration(duration));
    }

    public static void settle(android.widget.Scroller scroller, int startX, int startY, int dx, int dy, int duration) {
        scroller.startScroll(startX, startY, dx, dy, settleDuration(duration));
    }

    public static int dialogAnimations(Context context) {
        // Returns 0 when the style is not found in the app package.
        return context.getResources().getIdentifier("Animation.AppCompat.Dialog", "style", context.getPackageName());
    }

    public static void show(Dialog dialog) {
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            PopupBackdrop.bind(window.getDecorView(), dialog.getContext());
            int windowAnimations = window.getAttributes().windowAnimations;
            // Window animations are replaced when unset or when the style id's package byte is
            // 0x01, meaning a framework style. Styles from the app keep their own animations.
            if (windowAnimations == 0 || windowAnimations >>> 24 == 0x01) {
                window.setWindowAnimations(dialogAnimations(window.getContext()));
            }
        }
        dialog.show();
    }

    /**
     * Binds the backdrop like show but leaves the window animations as they are.
     */
    public static void showMorph(Dialog dialog) {
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            PopupBackdrop.bind(window.getDecorView(), dialog.getContext());
        }
        dialog.show();
    }

}
