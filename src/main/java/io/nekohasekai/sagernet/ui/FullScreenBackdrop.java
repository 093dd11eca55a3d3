/*
 * Reports drawer motion for an activity so page bindings can hold back work while the drawer
 * slides. install attaches one instance to the window's decor view through a tag, but only when
 * the activity's binding exposes a JJGlassCapsule navigation and a ViewGroup coordinator.
 * drawerState forwards every drawer state change to DrawerWorkGate and mirrors it in the
 * instance's moving flag; isTransitioning combines both sources. The instance unregisters itself
 * when the coordinator detaches. A separate static preload warms drawer classes and the blur
 * routine once per process on the shared executor.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import io.nekohasekai.sagernet.R;
import io.nekohasekai.sagernet.ktx.AsyncsKt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single Activity-root gate that reports drawer motion so page bindings can defer work.
 */
public final class FullScreenBackdrop implements View.OnAttachStateChangeListener {
    /**
     * Tag key on the decor view; a non-null tag means install already ran for that window.
     */
    private static final int TAG = R.id.rose_xfermode;

    private static final ExecutorService WORKER =
            AsyncsKt.SHARED_EXECUTOR;
    /**
     * compareAndSet lets only the first preload call submit work, even when callers race on
     * different threads.
     */
    private static final AtomicBoolean preloaded =
            new AtomicBoolean();

    private static Thread prewarmThreadFactory(Runnable runnable) {
        Thread thread = new Thread(runnable, "drawer-prewarm");
        thread.setDaemon(true);
        return thread;
    }

    /** Warms the drawer classes and the blur path once on the shared executor. */
    public static void preload() {
        if (!preloaded.compareAndSet(false, true)) return;

        WORKER.execute(() -> {
            try {
                ClassLoader loader = FullScreenBackdrop.class.getClassLoader();
                for (String name : new String[]{
                        "DrawerDesign", "DrawerDesign$Glyph", "DrawerMotion", "DrawerMorph",
                        "DrawerNavigator", "ResponsiveDrawerHeader", "RosePalette"
                }) {
                    // Passing false loads each class without running its static initializers.
                    Class.forName("io.nekohasekai.sagernet.ui." + name, false, loader);
                }
                DrawerNavigator.preload();

                // A tiny 24 by 24 bitmap at radius 2 exercises the blur loops cheaply; recycle
                // runs in finally even if blur throws.
                Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
                try {
                    blur(bitmap, 2);
                } finally {
                    bitmap.recycle();
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.w("FullScreenBackdrop", "Optional startup prewarm skipped", e);
            }
        });
    }

    private final ViewGroup root;
    private final ViewGroup content;
    /**
     * Mirrors the last drawerState call: true for any state other than idle.
     */
    private boolean moving;
    /**
     * Makes the detach handler run its cleanup at most once.
     */
    private boolean disposed;

    private FullScreenBackdrop(ViewGroup root, ViewGroup content) {
        this.root = root;
        this.content = content;
    }

    /** Installs the gate only when the activity binding has the drawer navigation and coordinator. */
    public static void install(Activity activity) {
        try {
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            if (root.getTag(TAG) != null) return;

            // Reflection reaches getBinding and the binding's public fields; any missing member
            // throws before the tag is set, so nothing is installed and the error is logged.
            Object binding = activity.getClass()
                    .getMethod("getBinding")
                    .invoke(activity);
            Object navigation = binding.getClass()
                    .getField("navGlassLight")
                    .get(binding);
            Object coordinator = binding.getClass()
                    .getField("coordinator")
                    .get(binding);
            // Both checks must pass, otherwise install returns silently without tagging the root.
            if (!(navigation instanceof JJGlassCapsule)
                    || !(coordinator instanceof ViewGroup)) return;

            FullScreenBackdrop backdrop = new FullScreenBackdrop(
                    root, (ViewGroup) coordinator);
            root.setTag(TAG, backdrop);

            ViewGroup navigationParent = null;
            if (((JJGlassCapsule) navigation).getParent() instanceof ViewGroup) {
                navigationParent = (ViewGroup) ((JJGlassCapsule) navigation).getParent();
            }
            if (navigationParent != null) navigationParent.setBackground(null);
            // Listening on the coordinator ties this instance's lifetime to the coordinator's
            // attachment.
            backdrop.content.addOnAttachStateChangeListener(backdrop);
        } catch (Exception e) {
            Log.e("FullScreenBackdrop", "Cannot install drawer motion gate", e);
        }
    }

    public static void sceneChanged(View anchor) {
    }

    public static void sceneChanged(Activity activity) {
    }

    private static FullScreenBackdrop owner(View anchor) {
        if (anchor == null) return null;
        Object tag = anchor.getRootView().getTag(TAG);
        // Resolves through the root view, so any view in the window finds the instance.
        return tag instanceof FullScreenBackdrop ? (FullScreenBackdrop) tag : null;
    }

    public static void drawerSlide(View drawerLayout, float slideOffset) {
    }

    public static void drawerState(Activity activity, int newState) {
        View decor = activity.getWindow().getDecorView();
        // Forwarded before the owner lookup, so the work gate learns of motion even when install
        // never succeeded.
        DrawerWorkGate.drawerMoving(decor, newState != DrawerLayout.STATE_IDLE);
        FullScreenBackdrop backdrop = owner(activity.getWindow().getDecorView());
        if (backdrop == null) return;
        backdrop.moving = newState != DrawerLayout.STATE_IDLE;
    }

    static void refreshNative(ViewGroup root) {
    }

    public static boolean isTransitioning(View anchor) {
        FullScreenBackdrop backdrop = owner(anchor);
        // True when the work gate reports movement from any source, including leases, or when this
        // window's drawer is not idle.
        return DrawerWorkGate.isMoving(anchor)
                || (backdrop != null && backdrop.moving);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull View v) {
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull View v) {
        if (disposed) return;
        disposed = true;
        content.removeOnAttachStateChangeListener(this);
        // Only clears its own tag, so a newer instance on the same root is left in place.
        if (root.getTag(TAG) == this) root.setTag(TAG, null);
    }

    /** Three separable box-blur passes, horizontal then vertical, with the given radius. */
    static void blur(Bitmap image, int radius) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] source = new int[width * height];
        int[] scratch = new int[source.length];
        image.getPixels(source, 0, width, 0, 0, width, height);

        for (int pass = 0; pass < 3; pass++) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int a = 0, r = 0, g = 0, b = 0;
                    for (int dx = -radius; dx <= radius; dx++) {
                        int color = source[y * width + Math.max(0, Math.min(width - 1, x + dx))];
                        // Unsigned shift keeps alpha in 0 to 255 instead of sign-extending.
                        a += color >>> 24;
                        r += (color >>> 16) & 0xff;
                        g += (color >>> 8) & 0xff;
                        b += color & 0xff;
                    }
                    int span = radius * 2 + 1;
                    // Integer division truncates: red values 10, 20, 30, 40, 50 sum to 150 and
                    // give 30 for span 5.
                    scratch[y * width + x] = (a / span << 24) | (r / span << 16)
                            | (g / span << 8) | b / span;
                }
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int a = 0, r = 0, g = 0, b = 0;
                    for (int dy = -radius; dy <= radius; dy++) {
                        int color = scratch[Math.max(0, Math.min(height - 1, y + dy)) * width + x];
                        a += color >>> 24;
                        r += (color >>> 16) & 0xff;
                        g += (color >>> 8) & 0xff;
                        b += color & 0xff;
                    }
                    int span = radius * 2 + 1;
                    source[y * width + x] = (a / span << 24) | (r / span << 16)
                            | (g / span << 8) | b / span;
                }
            }
        }
        // setPixels needs a mutable bitmap, which Bitmap.createBitmap with a size and config
        // returns.
        image.setPixels(source, 0, width, 0, 0, width, height);
    }
}
