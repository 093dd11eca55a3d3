/*
 * Applies one fixed cubic curve to animators; its control points (0,0) and (0.58,1) start fast and
 * decelerate into the end.
 */
package io.nekohasekai.sagernet.ui;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.ViewPropertyAnimator;
import android.view.animation.PathInterpolator;

public final class ReferenceMotion {
    private static final TimeInterpolator EASE_OUT = new PathInterpolator(0F, 0F, 0.58F, 1F);

    public static void apply(Animator animator) {
        animator.setInterpolator(EASE_OUT);
    }

    /**
     * The second argument is not used; the fixed curve is always set, and the animator is returned
     * for chaining.
     */
    public static ViewPropertyAnimator apply(ViewPropertyAnimator animator,
                                             TimeInterpolator ignored) {
        return animator.setInterpolator(EASE_OUT);
    }
}
