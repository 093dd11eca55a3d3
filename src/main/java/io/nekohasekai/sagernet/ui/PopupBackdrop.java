/*
 * Blurs an activity's window while a bound view from another window, such as a popup, is attached.
 * bind attaches a PopupBackdrop listener to the view. On attach it finds the hosting Activity's
 * decor view and acquires a Layer kept in that decor view's tag, so several bound views share and
 * reference-count one blur. On Android S and later the Layer drives BlurEffects on the root by
 * level; below S it draws a downsampled, blurred capture of the root in the root's overlay and
 * fades it with alpha. Each pre-draw pass steps BlurTransition toward on or off, and once no users
 * remain and progress reaches zero the Layer tears itself down.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import io.nekohasekai.sagernet.R;

public final class PopupBackdrop implements View.OnAttachStateChangeListener {
    /**
     * BIND_TAG on the bound view prevents binding twice; ROOT_TAG on the decor view holds the
     * shared Layer.
     */
    private static final int BIND_TAG = R.id.popup_backdrop;
    private static final int ROOT_TAG = R.id.popup_backdrop_root;

    private final Context context;
    private final View surface;
    private Layer layer;

    private PopupBackdrop(View surface, Context context) {
        this.surface = surface;
        this.context = context;
    }

    public static void bind(View surface) {
        bind(surface, surface.getContext());
    }

    public static void bind(View surface, Context context) {
        // A second bind on the same view does nothing, even with a different context.
        if (surface.getTag(BIND_TAG) != null) return;
        var backdrop = new PopupBackdrop(surface, context);
        surface.setTag(BIND_TAG, backdrop);
        surface.addOnAttachStateChangeListener(backdrop);
        // The listener does not fire for an attach that already happened, so the callback is run
        // directly.
        if (surface.isAttachedToWindow()) {
            backdrop.onViewAttachedToWindow(surface);
        }
    }

    private static Activity activity(Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; a wrapper whose base is itself
        // ends the loop, and a non-activity context yields null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            var base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        // Posted, so the view may have detached by the time this runs, hence the recheck; a
        // non-null layer stops a second acquire on repeated attach.
        view.post(() -> {
            if (!surface.isAttachedToWindow() || layer != null) return;
            var activity = activity(context);
            if (activity == null) return;
            var decorView = activity.getWindow().getDecorView();
            if (!(decorView instanceof ViewGroup)) return;
            var host = (ViewGroup) decorView;
            // A view inside the activity's own window is skipped, so only views in another window
            // blur it.
            if (surface.getRootView() == host) return;
            var owner = host.getTag(ROOT_TAG) instanceof Layer
                ? (Layer) host.getTag(ROOT_TAG)
                : new Layer(host);
            // acquire can fail below S when the root has no size yet or the capture fails; the new
            // Layer is then dropped and layer stays null.
            if (!owner.acquire()) return;
            layer = owner;
            host.setTag(ROOT_TAG, owner);
        });
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // layer is cleared before release so a later reattach can acquire again. release only
        // counts down; teardown happens in onPreDraw once the fade-out ends.
        if (layer != null) {
            var owner = layer;
            layer = null;
            owner.release();
        }
    }

    /**
     * Returns 0 when there is no Layer, when the blur is not native, or before a positive level
     * has been applied.
     */
    static float nativeStrength(ViewGroup root) {
        var owner = root.getTag(ROOT_TAG) instanceof Layer ? (Layer) root.getTag(ROOT_TAG) : null;
        return owner != null && owner.nativeBlur && owner.strength > 0
            ? owner.strength / (float) BlurEffects.STEPS
            : 0F;
    }

    static final class Layer extends View
        implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        final BlurTransition blur = new BlurTransition();
        final ViewGroup root;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap image;
        /**
         * users counts bound views holding the layer. installed means the layer is in the root
         * overlay, watching means its listeners are registered, and strength -1 means no native
         * level has been applied yet.
         */
        int users;
        boolean installed;
        boolean watching;
        boolean nativeBlur;
        int width;
        int height;
        int strength = -1;

        Layer(ViewGroup root) {
            super(root.getContext());
            this.root = root;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        /**
         * Only the first acquire registers listeners and, below S, captures and installs the
         * overlay at alpha 0 so it can fade in; every call adds a user and steps the transition
         * on.
         */
        boolean acquire() {
            if (!watching) {
                nativeBlur = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
                if (!nativeBlur) {
                    if (!capture()) return false;
                    root.getOverlay().add(this);
                    installed = true;
                    setAlpha(0F);
                }
                root.getViewTreeObserver().addOnPreDrawListener(this);
                root.addOnAttachStateChangeListener(this);
                watching = true;
            }
            users++;
            root.setTag(ROOT_TAG, this);
            blur.step(true);
            root.postInvalidateOnAnimation();
            return true;
        }

        void release() {
            // The count never goes below zero. Reaching zero starts the fade-out, and clear runs
            // from onPreDraw when progress hits 0.
            if (users > 0) users--;
            if (users == 0) {
                blur.step(false);
                root.postInvalidateOnAnimation();
            }
        }

        boolean capture() {
            var captureWidth = root.getWidth();
            var captureHeight = root.getHeight();
            if (captureWidth <= 0 || captureHeight <= 0) return false;
            Bitmap next = null;
            try {
                // Downsamples by 8, rounding up: 1080x2400 gives 135x300 and 5x5 gives 1x1.
                var sampledWidth = Math.max(1, (captureWidth + 7) / 8);
                var sampledHeight = Math.max(1, (captureHeight + 7) / 8);
                next = Bitmap.createBitmap(sampledWidth, sampledHeight, Bitmap.Config.ARGB_8888);
                var canvas = new Canvas(next);
                canvas.scale(sampledWidth / (float) captureWidth, sampledHeight / (float) captureHeight);
                // Leaves the overlay while drawing so the old blurred image is not captured into
                // the new one; finally puts it back even if draw throws.
                if (installed) root.getOverlay().remove(this);
                try {
                    root.draw(canvas);
                } finally {
                    if (installed) root.getOverlay().add(this);
                }
                FullScreenBackdrop.blur(next, 3);
                // The old image is recycled only after the new one is ready, so a failed capture
                // keeps the previous image.
                if (image != null) image.recycle();
                image = next;
                // The bitmap now belongs to the layer and must not be recycled on a later failure.
                next = null;
                width = captureWidth;
                height = captureHeight;
                // Sizes the layer to cover the captured root area.
                layout(0, 0, captureWidth, captureHeight);
                invalidate();
                return true;
            } catch (RuntimeException | OutOfMemoryError error) {
                Log.w("PopupBackdrop", "Cannot capture popup background", error);
                if (next != null) next.recycle();
            } catch (Throwable error) {
                if (next != null) next.recycle();
                throw error;
            }
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (image == null) return;
            // Stretches the small image back to the captured size, smoothed by the paint's bitmap
            // filtering.
            canvas.drawBitmap(image, null, new Rect(0, 0, width, height), paint);
            canvas.drawColor(0x10000000);
        }

        @Override
        public boolean onPreDraw() {
            var progress = blur.step(users > 0);
            // Teardown waits until no users remain and the fade-out has fully finished.
            if (users == 0 && progress == 0F) {
                clear();
                return true;
            }
            if (nativeBlur) {
                var level = BlurEffects.level(progress);
                // BlurEffects is called only when the level changes, not on every frame.
                if (level != strength) {
                    BlurEffects.apply(root, level);
                    strength = level;
                    FullScreenBackdrop.refreshNative(root);
                }
            } else {
                // A size change, such as a rotation, triggers a new capture below S; if it fails,
                // the old image is kept.
                if (width != root.getWidth() || height != root.getHeight()) capture();
                setAlpha(progress);
            }
            // Pre-draw only runs when something draws, so frames are requested until the
            // transition stops.
            if (blur.running()) root.postInvalidateOnAnimation();
            return true;
        }

        void clear() {
            users = 0;
            blur.reset();
            AppMotion.animate(this).cancel();
            if (root.getViewTreeObserver().isAlive())
                root.getViewTreeObserver().removeOnPreDrawListener(this);
            if (nativeBlur) {
                // Native blur is reset only if a positive level was applied.
                if (strength > 0) BlurEffects.apply(root, 0);
                nativeBlur = false;
                strength = -1;
            }
            if (watching) {
                root.removeOnAttachStateChangeListener(this);
                watching = false;
            }
            if (installed) {
                root.getOverlay().remove(this);
                installed = false;
                root.removeOnAttachStateChangeListener(this);
                if (root.getViewTreeObserver().isAlive())
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            // The tag is removed only if it still points here, so another Layer on the same root
            // is left alone.
            if (root.getTag(ROOT_TAG) == this) {
                root.setTag(ROOT_TAG, null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    FullScreenBackdrop.refreshNative(root);
                }
            }
            if (image != null) {
                image.recycle();
                image = null;
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            clear();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }
    }
}
