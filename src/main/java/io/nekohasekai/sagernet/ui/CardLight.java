/*
 * Draws a soft vertical fade along the top edge of a view's rounded rectangle. bind adds it as a
 * Drawable to the view's overlay, while drawNative paints it from a view's own background pass.
 * One instance per view lives in a view tag and in a weak map, so refreshAll can re-read theme and
 * density for every live view and redraw it. render caches its LinearGradient until the area's top
 * or the clipped band height changes.
 */
package io.nekohasekai.sagernet.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Set;
import java.util.WeakHashMap;

import io.nekohasekai.sagernet.R;

/** Shared, antialiased top highlight on card surfaces. */
public final class CardLight extends Drawable {
    /**
     * The view tag holds the per-view instance, while the weak map lets refreshAll reach every
     * instance without keeping its view alive.
     */
    private static final int TAG = R.id.glass_card_light;
    private static final WeakHashMap<View, CardLight> lights = new WeakHashMap<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Set once per instance, so the overlay add and the layout listener in bind happen a single
     * time even when bind is called repeatedly.
     */
    private boolean overlay;
    private float radius;
    private float height;
    private int color;
    /**
     * NaN never equals a float, so the first render and any change made in configure both force a
     * new shader.
     */
    private float shaderTop = Float.NaN;
    private float shaderHeight;

    private CardLight(View owner) { configure(owner); }

    private void configure(View owner) {
        float dp = owner.getResources().getDisplayMetrics().density;
        // A fixed 14dp band; at density 2 that is 28px.
        float nextHeight = 14f * dp;
        // The fully transparent endpoint must retain the visible light color's RGB.
        // Otherwise Android interpolates through opaque black and creates a shadowed
        // band at its midpoint. Dark surfaces use a brighter peak.
        int nextColor = ThemePalette.dark(owner.getContext()) ? 0x24ffffff : 0x20e9a9c0;
        // An unchanged height and color skip the invalidation, so refreshAll redraws only what
        // actually changed.
        if (height == nextHeight && color == nextColor) return;
        height = nextHeight;
        color = nextColor;
        shaderTop = Float.NaN;
        invalidateSelf();
    }

    private static CardLight light(View owner) {
        Object tag = owner.getTag(TAG);
        if (tag instanceof CardLight) return (CardLight) tag;
        CardLight light = new CardLight(owner);
        owner.setTag(TAG, light);
        lights.put(owner, light);
        return light;
    }

    public static void bind(View owner, float radiusDp) {
        // Views of type JJGlassCapsule get no overlay from bind.
        if (owner instanceof JJGlassCapsule) return;
        CardLight light = light(owner);
        light.configure(owner);
        light.radius = radiusDp * owner.getResources().getDisplayMetrics().density;
        // Sizes the drawable to the view's current size; the layout listener below keeps it in
        // step on later layouts.
        light.setBounds(0, 0, owner.getWidth(), owner.getHeight());
        if (!light.overlay) {
            light.overlay = true;
            owner.getOverlay().add(light);
            owner.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, obottom) -> light.setBounds(0, 0, r - l, b - t));
        }
    }

    /** Draw the same top highlight inside a native View's background pass. */
    public static void drawNative(View owner, Canvas canvas, RectF bounds, float radius) {
        // Uses the caller's area and radius rather than the stored radius, but shares the same
        // shader cache, so drawing areas with different tops rebuilds the gradient each time.
        light(owner).render(canvas, bounds, radius);
    }

    public static void refreshAll() {
        // The keys are copied first so the loop does not iterate the weak map directly while it
        // runs; the null check skips any entry that is gone by lookup time.
        for (View owner : lights.keySet().toArray(new View[0])) {
            CardLight light = lights.get(owner);
            if (light != null) {
                light.configure(owner);
                owner.invalidate();
            }
        }
    }

    private void render(Canvas canvas, RectF area, float cornerRadius) {
        if (area.width() <= 0 || area.height() <= 0) return;
        // The band is capped at the area's height: a 28px band on a 20px-tall area renders 20px.
        float rendered = Math.min(height, area.height());
        if (shaderTop != area.top || shaderHeight != rendered) {
            shaderTop = area.top;
            shaderHeight = rendered;
            // Fades from the full color at the top to the same RGB at zero alpha, and CLAMP leaves
            // everything below the band transparent.
            paint.setShader(new LinearGradient(0, area.top, 0, area.top + rendered,
                    color, color & 0x00ffffff, Shader.TileMode.CLAMP));
        }
        int save = canvas.save();
        // The clip keeps only the top strip of the rounded rectangle, so the corners curve the
        // band while the rest of the shape is not painted.
        canvas.clipRect(area.left, area.top, area.right, area.top + rendered);
        canvas.drawRoundRect(area, cornerRadius, cornerRadius, paint);
        canvas.restoreToCount(save);
    }

    @Override public void draw(Canvas canvas) {
        bounds.set(getBounds());
        render(canvas, bounds, radius);
    }
    /**
     * Paint alpha scales the shader's colors too, so this fades the whole band.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
