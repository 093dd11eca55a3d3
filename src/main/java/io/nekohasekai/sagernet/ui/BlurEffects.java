/*
 * Maps a progress value from 0 to 1 onto 49 blur levels and applies a blur RenderEffect for that
 * level to a view. Api31 creates each level's effect lazily and caches it; the whole cache is
 * discarded when the display density changes, because radii are computed in pixels. Level 0
 * removes the effect instead of blurring.
 */
package io.nekohasekai.sagernet.ui;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;

final class BlurEffects {

    static final int STEPS = 48;

    private static final float MAX_DP = 18f;

    static int level(float progress) {
        // Clamps progress to 0..1 before scaling: 0.5 gives level 24, and 1.7 gives 48.
        return Math.round(Math.max(0f, Math.min(1f, progress)) * STEPS);
    }

    static void apply(View view, int level) {
        Api31.apply(view, level);
    }

    private static final class Api31 {

        private static RenderEffect[] effects = new RenderEffect[STEPS + 1];
        private static float density;

        static void apply(View view, int level) {
            float current = view.getResources().getDisplayMetrics().density;
            if (current != density) {
                density = current;
                effects = new RenderEffect[STEPS + 1];
            }
            if (level == 0) {
                view.setRenderEffect(null);
                return;
            }
            RenderEffect effect = effects[level];
            if (effect == null) {
                // The radius grows linearly with level: level 24 at density 2 gives 18 × 2 × 24 /
                // 48 = 18px.
                float radius = MAX_DP * density * level / STEPS;
                effect = RenderEffect.createBlurEffect(
                        radius, radius, Shader.TileMode.CLAMP
                );
                effects[level] = effect;
            }
            view.setRenderEffect(effect);
        }
    }
}
