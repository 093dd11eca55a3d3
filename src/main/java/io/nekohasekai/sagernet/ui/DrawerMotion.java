package io.nekohasekai.sagernet.ui;

import android.view.animation.Interpolator;

/** Easing and interpolation helpers for drawer motion. */
public final class DrawerMotion {

    private DrawerMotion() {}

    /** Interpolator using AppMotion's shared easing. */
    public static final class Ease implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            // Exposes the same easing as frame() uses, for code that needs an Android
            // Interpolator.
            return AppMotion.ease(input);
        }
    }

    public static final class Track {
        private final float start;
        private final float target;

        public Track(float from, float to) {
            start = from;
            target = to;
        }

        /** Value at raw progress t, eased first. */
        public float value(float t) {
            // Takes raw progress. Exact endpoints are returned without easing.
            if (t <= 0f) return start;
            if (t >= 1f) return target;
            return at(AppMotion.ease(t));
        }

        /** Linear value at an already eased position, clamped to the endpoints. */
        public float at(float eased) {
            // Takes an already eased position and never extrapolates past the endpoints. Track(0,
            // 100).at(.25f) gives 25.
            if (eased <= 0f) return start;
            if (eased >= 1f) return target;
            return start + (target - start) * eased;
        }
    }
}
