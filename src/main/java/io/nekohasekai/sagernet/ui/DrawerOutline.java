/*
 * Clips a capsule view to a rounded outline matching its morph rectangle and corner radius, but
 * only on hardware-accelerated views. acquire installs a Scope as the outline provider and records
 * it in a view tag, and the tag lets nativeClip and changed tell whether the scope is still
 * active. A Scope keeps the view's earlier provider and clip flag and puts them back when closed,
 * including automatically when the view detaches.
 */
package io.nekohasekai.sagernet.ui;

import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Clips a glass capsule to its rounded outline on hardware-accelerated views. */
public final class DrawerOutline {
    /**
     * View tag key holding the active Scope.
     */
    private static final int TAG = 2131365760;

    private DrawerOutline() {
    }

    /**
     * Returns null when the view is not hardware-accelerated or already holds a tag, so a capsule
     * never gets a second scope.
     */
    static Scope acquire(JJGlassCapsule capsule) {
        if (!capsule.isHardwareAccelerated() || capsule.getTag(TAG) != null) return null;
        Scope scope = new Scope(capsule);
        capsule.setTag(TAG, scope);
        capsule.setOutlineProvider(scope);
        capsule.setClipToOutline(true);
        capsule.addOnAttachStateChangeListener(scope);
        capsule.invalidateOutline();
        return scope;
    }

    /** True when a scope's outline clip is active and the canvas is hardware-accelerated. */
    public static boolean nativeClip(View host, Canvas canvas) {
        // Comparing the provider with the tag confirms that no other provider replaced the scope
        // after acquire.
        return canvas.isHardwareAccelerated()
                && host.getTag(TAG) instanceof Scope
                && host.getClipToOutline()
                && host.getOutlineProvider() == host.getTag(TAG);
    }

    /**
     * Rebuilds the outline after size, radius or clip changes, and only while a scope is
     * installed.
     */
    public static void changed(View host) {
        if (host.getTag(TAG) instanceof Scope) host.invalidateOutline();
    }

    public static final class Scope extends ViewOutlineProvider
            implements View.OnAttachStateChangeListener {
        private final ViewOutlineProvider previous;
        private final boolean clipped;
        private JJGlassCapsule capsule;

        Scope(JJGlassCapsule capsule) {
            this.capsule = capsule;
            previous = capsule.getOutlineProvider();
            clipped = capsule.getClipToOutline();
        }

        @Override
        public void getOutline(View view, Outline outline) {
            JJGlassCapsule target = capsule;
            // A closed scope reports an empty outline in case the view still queries it.
            if (target == null) {
                outline.setEmpty();
                return;
            }
            Rect rect = target.getMorphClipForBackdrop();
            float radiusDp = target.getCornerRadiusDp();
            // A negative radius means a full pill of half the height; otherwise dp becomes px,
            // capped at half the height, for example 40dp at density 2 with height 60 gives
            // min(80, 30) = 30.
            float radiusPx = radiusDp < 0f
                    ? target.getHeight() * 0.5f
                    : Math.min(radiusDp * target.getResources()
                            .getDisplayMetrics().density, target.getHeight() * 0.5f);
            if (rect == null) {
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), radiusPx);
            } else {
                outline.setRoundRect(rect, radiusPx);
            }
        }

        public void close() {
            JJGlassCapsule target = capsule;
            if (target == null) return;
            capsule = null;
            target.removeOnAttachStateChangeListener(this);
            // If the tag now holds another scope, its provider and clip are left in place; only
            // the listener is dropped.
            if (target.getTag(TAG) != this) return;
            target.setTag(TAG, null);
            target.setClipToOutline(clipped);
            target.setOutlineProvider(previous);
            target.invalidateOutline();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            close();
        }
    }
}
