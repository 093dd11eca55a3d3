package io.nekohasekai.sagernet.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import io.nekohasekai.sagernet.R;

/**
 * A Dialog that opens expanding out of the view that launched it.
 *
 * A bitmap of the anchor view is taken before the dialog is shown. On
 * show, the dialog panel is moved into a full-window frame together with
 * that bitmap, and the bitmap is morphed into the panel (and back again
 * on close).
 */
public final class MorphDialog extends Dialog {

    // Snapshot handed from anchor() to the next MorphDialog created on
    // this thread.
    private static final ThreadLocal<Snapshot> NEXT = new ThreadLocal<>();

    // Actions that defer() already postponed once; the next call with the
    // same action lets it run.
    private static final WeakHashMap<Runnable, Boolean> RESUMED = new WeakHashMap<>();

    /**
     * The cached clip sizes start at -1, so the first animation frame always sets the clip.
     */
    private final Rect panelClip = new Rect();
    private final Rect imageClip = new Rect();
    private int panelW = -1;
    private int panelH = -1;
    private int imageH = -1;

    private static final class Snapshot {
        Bitmap bitmap;
        int x;
        int y;
        int w;
        int h;
        View view;
        Dialog parent;
    }

    private View anchor;
    private Bitmap bitmap;
    private int sx;
    private int sy;
    private int sw;
    private int sh;

    private FrameLayout frame;
    private ImageView image;
    private View panel;
    private ValueAnimator anim;
    private Runnable after;

    private boolean closing;
    private boolean anchorHidden;

    private float baseDim;
    private int lastDim = -1;

    private float progress;
    private float originalAlpha = 1f;
    private boolean cancellable = true;
    private boolean outside = true;

    /**
     * Returns true if the caller should stop: the dialog is closing and
     * will run the action once it is gone. When the action runs again
     * from there, this returns false so it can proceed.
     */
    public static boolean defer(Dialog dialog, Runnable action) {
        if (!(dialog instanceof MorphDialog)) return false;
        // The marker is removed on use, so only the one call made from the completion proceeds; a
        // later call with the same action defers again.
        if (RESUMED.remove(action) != null) return false;
        MorphDialog morph = (MorphDialog) dialog;
        if (morph.closing) return true;
        // The marker goes in before finish(), because finish() can complete and run the action
        // synchronously, and that re-entry must find the marker to proceed.
        RESUMED.put(action, Boolean.TRUE);
        morph.finish(action);
        return true;
    }

    public MorphDialog(Context context) {
        super(context);
        anchor = null;
        // The snapshot is taken only once, because complete() recycles its bitmap; a second dialog
        // must not reuse it.
        Snapshot pending = NEXT.get();
        NEXT.remove();
        if (pending != null) {
            bitmap = pending.bitmap;
            sx = pending.x;
            sy = pending.y;
            sw = pending.w;
            sh = pending.h;
            anchor = pending.view;
            parentDialog = pending.parent;
        }
    }

    public MorphDialog(Context context, View anchor) {
        super(context);
        this.anchor = anchor;
        capture();
    }

    /**
     * Morphs the next MorphDialog created on this thread out of this
     * view.
     */
    public static void anchor(View view) {
        anchor(view, null);
    }

    public static void anchor(View view, Dialog parent) {
        Snapshot snapshot = new Snapshot();
        snapshot.view = view;
        snapshot.parent = parent;
        if (view != null && view.isShown()) {
            try {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                snapshot.x = location[0];
                snapshot.y = location[1];
                snapshot.w = view.getWidth();
                snapshot.h = view.getHeight();
                if (snapshot.w > 0 && snapshot.h > 0) {
                    snapshot.bitmap = Bitmap.createBitmap(
                        snapshot.w, snapshot.h, Bitmap.Config.ARGB_8888);
                    view.draw(new Canvas(snapshot.bitmap));
                }
            } catch (RuntimeException | OutOfMemoryError ignored) {
                snapshot.bitmap = null;
            }
        }
        // This is stored even without a bitmap, so groupDialog() still returns a MorphDialog that
        // keeps the view and parent and opens without a morph.
        NEXT.set(snapshot);
    }

    private void capture() {
        if (anchor == null || !anchor.isShown()) return;
        try {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            sx = location[0];
            sy = location[1];
            sw = anchor.getWidth();
            sh = anchor.getHeight();
            if (sw <= 0 || sh <= 0) return;

            bitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            anchor.draw(new Canvas(bitmap));
        } catch (RuntimeException | OutOfMemoryError ignored) {
            bitmap = null;
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    /**
     * Moves the content view into a full-window frame, next to an image
     * of the anchor bitmap; the frame itself acts as the outside-touch area.
     */
    private void prepareFrame() {
        ViewGroup content = getWindow().findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) return;

        panel = content.getChildAt(0);
        content.removeView(panel);
        // The panel stays hidden until enter() either reveals it or animates it.
        panel.setAlpha(0f);

        Context context = getContext();
        frame = new FrameLayout(context);
        // Without clipping, children can still draw while translated partly outside the frame.
        frame.setClipChildren(false);
        frame.setClipToPadding(false);
        frame.setClickable(true);
        // The frame is the outside area, so dismissing needs both flags, as the platform
        // cancel-on-touch-outside needs cancelable too.
        frame.setOnClickListener(scrim -> {
            if (cancellable && outside) dismiss();
        });

        // The width is at most 420 dp with a 20 dp margin each side, but never below 200 dp. At
        // density 2 on a 720 px screen this is min(840, 640) = 640. On a 400 px screen it is
        // max(400, 320) = 400, wider than the screen minus margins.
        int width = Math.min(dp(context, 420),
            context.getResources().getDisplayMetrics().widthPixels - dp(context, 40));
        width = Math.max(dp(context, 200), width);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
            width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(panel, panelParams);
        // A clickable panel consumes its own taps, so they never reach the frame's dismiss
        // listener.
        panel.setClickable(true);

        if (bitmap != null) {
            image = new ImageView(context);
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            frame.addView(image, new FrameLayout.LayoutParams(sw, sh));
            image.setClickable(false);
            image.setAlpha(0f);
        }

        super.setContentView(frame);
    }

    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setCancelable(boolean flag) {
        cancellable = flag;
        super.setCancelable(flag);
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        outside = cancel;
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) {
            baseDim = window.getAttributes().dimAmount;
            prepareFrame();

            // The dim starts at zero and is animated by dim() along with
            // the morph.
            window.setDimAmount(0f);
            window.setWindowAnimations(0);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.x = 0;
            attributes.y = 0;
            window.setAttributes(attributes);
        }
        super.show();
        if (window != null) {
            window.setWindowAnimations(0);
            // The window fills the screen so the whole frame catches outside taps; the panel keeps
            // its own width.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        }
        if (frame != null) {
            frame.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Until layout has given sizes, the listener stays registered; returning true
                    // lets the frame draw, with the panel still transparent.
                    if (frame.getWidth() <= 0 || panel.getWidth() <= 0) {
                        return true;
                    }
                    frame.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Frame and panel are laid out now; start the morph
                    // unless the dialog was closed in the meantime.
                    if (isShowing() && !closing) enter();
                    return true;
                }
            });
        }
    }

    private void enter() {
        if (!isShowing() || closing || panel == null) return;
        panel.animate().cancel();
        panel.setScaleX(1f);
        panel.setScaleY(1f);
        panel.setTranslationX(0f);
        panel.setTranslationY(0f);

        if (bitmap != null && panel.getWidth() != 0 && sw > 0 && sh > 0) {
            // The anchor is hidden so the image appears to be the anchor itself; complete()
            // restores its alpha.
            if (anchor != null && anchor.isAttachedToWindow()) {
                originalAlpha = anchor.getAlpha();
                anchor.setAlpha(0f);
                anchorHidden = true;
            }
            progress = 0f;
            run(false, null);
        } else {
            if (image != null) image.setVisibility(View.GONE);
            panel.setAlpha(1f);
            progress = 1f;
            dim(1f);
        }
    }

    private void run(boolean backward, Runnable end) {
        // Listeners are removed before cancel(), because cancel() fires onAnimationEnd, which
        // would run the old end callback or hide the image mid-transition.
        if (anim != null) {
            anim.removeAllListeners();
            anim.cancel();
        }

        // On close, follow the anchor to where it is now.
        if (backward && anchor != null && anchor.isAttachedToWindow()) {
            int[] liveLocation = new int[2];
            anchor.getLocationOnScreen(liveLocation);
            sx = liveLocation[0];
            sy = liveLocation[1];
        }

        // The dialog window does not necessarily start at the screen's
        // origin. Anchor positions are absolute, so they must become frame
        // coordinates.
        int[] frameLocation = new int[2];
        frame.getLocationOnScreen(frameLocation);
        // For example, with the anchor at screen x 300 and the frame at 24, the origin is 276.
        final float originX = sx - frameLocation[0];
        final float originY = sy - frameLocation[1];
        final float targetX = panel.getLeft();
        final float targetY = panel.getTop();
        final float targetW = panel.getWidth();
        final float targetH = panel.getHeight();
        if (targetW <= 0 || targetH <= 0) {
            if (end != null) end.run();
            return;
        }

        panel.setPivotX(0f);
        panel.setPivotY(0f);
        image.setPivotX(0f);
        image.setPivotY(0f);
        image.setVisibility(View.VISIBLE);

        // Closing reverses from the current progress, and the duration scales with the distance
        // left. Closing at progress 0.5 takes 150 ms; the minimum is 1 ms.
        float start = backward ? progress : 0f;
        float endProgress = backward ? 0f : 1f;
        anim = ValueAnimator.ofFloat(start, endProgress);
        anim.setDuration(Math.max(1, Math.round(300f * Math.abs(endProgress - start))));
        anim.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
        anim.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            progress = value;
            dim(value);
            float panelX = originX + (targetX - originX) * value;
            float panelY = originY + (targetY - originY) * value;
            float contentW = sw + (targetW - sw) * value;
            float contentH = sh + (targetH - sh) * value;
            panel.setTranslationX(panelX - targetX);
            panel.setTranslationY(panelY - targetY);

            // Clipping the real panel lets it grow from its top-left
            // instead of scaling the whole layout. The bitmap is clipped
            // to the same shape in its own coordinates. The clip rects are
            // reused, so no per-frame allocation.
            int clipW = Math.min(panel.getWidth(), Math.max(0, Math.round(contentW)));
            int clipH = Math.min(panel.getHeight(), Math.max(0, Math.round(contentH)));
            if (clipW != panelW || clipH != panelH) {
                panelW = clipW;
                panelH = clipH;
                panelClip.set(0, 0, clipW, clipH);
                panel.setClipBounds(panelClip);
            }

            // The panel stays invisible until progress 0.2 and is fully opaque at 0.4; at 0.3 it
            // is 0.5. The image alpha is always the complement.
            float reveal = Math.max(0f, Math.min(1f, (value - 0.20f) / 0.20f));
            panel.setAlpha(reveal);
            // The bitmap is scaled uniformly by the width ratio, and its height is clipped
            // instead. With sw 100, sh 40, contentW 350 and contentH 200, the scale is 3.5 and the
            // clip is min(40, 57) = 40.
            float scale = contentW / sw;
            image.setX(panelX);
            image.setY(panelY);
            image.setScaleX(scale);
            image.setScaleY(scale);
            int bitmapH = Math.min(sh, Math.max(0, Math.round(contentH / scale)));
            if (bitmapH != imageH) {
                imageH = bitmapH;
                imageClip.set(0, 0, sw, bitmapH);
                image.setClipBounds(imageClip);
            }
            image.setAlpha(Math.max(0f, Math.min(1f, 1f - reveal)));
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                anim = null;
                if (end != null) {
                    end.run();
                    return;
                }
                // After opening, the image is dropped and the clip removed, so the panel can
                // resize freely.
                image.setVisibility(View.GONE);
                panel.setClipBounds(null);
                panel.setAlpha(1f);
            }
        });
        ValueAnimator started = anim;
        started.start();
        if (anim == started) started.setCurrentPlayTime(0);
    }

    @Override
    public void dismiss() {
        finish(null);
    }

    public void finish(Runnable endedCallback) {
        // finish() is idempotent: once closing, later calls and their callbacks are dropped.
        if (closing) return;
        closing = true;
        after = endedCallback;

        // Release blur before the outbound morph.
        releaseBlur(getWindow().getDecorView());

        // When no morph is possible, the dialog is dismissed at once, but the callback still runs.
        if (frame == null || panel == null || bitmap == null || !isShowing()) {
            complete();
            return;
        }
        run(true, this::complete);
    }

    public static void finishParent(Dialog dialog, Runnable done) {
        finish(dialog, () -> {
            if (dialog instanceof MorphDialog) {
                Dialog parent = ((MorphDialog) dialog).parentDialog;
                if (parent != null && parent.isShowing()) parent.dismiss();
            }
            if (done != null) done.run();
        });
    }

    /**
     * Finishes the dialog, then runs the callback only if no parent
     * dialog is still showing.
     */
    public static void returnToParent(Dialog dialog, Runnable onList) {
        finish(dialog, () -> {
            if (dialog instanceof MorphDialog) {
                Dialog parent = ((MorphDialog) dialog).parentDialog;
                if (parent != null && parent.isShowing()) return;
            }
            onList.run();
        });
    }

    public static void finish(Dialog dialog, Runnable endedCallback) {
        if (dialog instanceof MorphDialog) {
            ((MorphDialog) dialog).finish(endedCallback);
        } else {
            dialog.dismiss();
            if (endedCallback != null) endedCallback.run();
        }
    }

    private void complete() {
        if (anchorHidden && anchor != null) {
            anchor.setAlpha(originalAlpha);
            anchorHidden = false;
        }
        // super.dismiss() is called directly; the dismiss() override would re-enter finish(),
        // which returns at once while closing.
        super.dismiss();

        // The drawable is detached before the bitmap is recycled, so the image never draws a
        // recycled bitmap.
        if (image != null) image.setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        Runnable callback = after;
        after = null;
        if (callback != null) callback.run();
    }

    // The dim is quantized to 32 levels, so the window is only updated
    // when the level actually changes.
    private void dim(float fraction) {
        // With 32 levels, fraction 0.5 gives level 16, or half of baseDim. lastDim starts at -1,
        // so the first call always applies.
        int level = Math.max(0, Math.min(32, Math.round(fraction * 32f)));
        if (level == lastDim) return;
        lastDim = level;
        Window window = getWindow();
        if (window != null) window.setDimAmount(baseDim * level / 32f);
    }

    /**
     * Like anchor(view, parent), but the snapshot is dropped if no dialog
     * has taken it within 2.5 seconds.
     */
    public static void beginGroup(View anchor, Dialog parent) {
        anchor(anchor, parent);
        // Defer only the cleanup, so an unused snapshot cannot leak to
        // another tap.
        Snapshot pending = NEXT.get();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The identity check skips cleanup if a dialog already took this snapshot or a newer
            // anchor() replaced it. This runs on the main thread and reads that thread's NEXT.
            if (NEXT.get() != pending) return;
            NEXT.remove();
            if (pending != null && pending.bitmap != null) {
                pending.bitmap.recycle();
            }
        }, 2500L);
    }

    /**
     * If a snapshot is pending, the returned Dialog is a MorphDialog that
     * consumes it; otherwise it is a normal platform Dialog.
     */
    public static Dialog groupDialog(Context context) {
        if (NEXT.get() != null) return new MorphDialog(context);
        return new Dialog(context);
    }

    private Dialog parentDialog;

    public void preserveParentPositions() {
        LinkedHashMap<Window, Integer> saved = new LinkedHashMap<>();
        Dialog ancestor = parentDialog;
        while (ancestor != null) {
            Window window = ancestor.getWindow();
            if (window != null && !saved.containsKey(window)) {
                int mode = window.getAttributes().softInputMode;
                saved.put(window, mode);
                // Only the adjust bits are replaced, with ADJUST_NOTHING, so parent windows
                // neither resize nor pan while this dialog is open. The other soft-input bits are
                // kept.
                window.setSoftInputMode((mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
            ancestor = ancestor instanceof MorphDialog
                ? ((MorphDialog) ancestor).parentDialog : null;
        }
        // A Dialog keeps only one dismiss listener, so setting another one after this call drops
        // the restore of the saved modes.
        setOnDismissListener(dialog -> {
            for (Map.Entry<Window, Integer> entry : saved.entrySet()) {
                entry.getKey().setSoftInputMode(entry.getValue());
            }
        });
    }

    /** Closes this node without starting another transition. */
    private void closeImmediately() {
        if (closing) return;
        closing = true;
        if (anim != null) {
            anim.removeAllListeners();
            anim.cancel();
            anim = null;
        }
        // The callback is dropped and no animation runs; the node is just dismissed.
        after = null;
        complete();
    }

    private void closeAncestors() {
        Dialog ancestor = parentDialog;
        // Each link is cleared before its node is closed, so the chain is walked only once.
        parentDialog = null;
        while (ancestor != null) {
            if (ancestor instanceof MorphDialog) {
                MorphDialog morph = (MorphDialog) ancestor;
                ancestor = morph.parentDialog;
                morph.parentDialog = null;
                morph.closeImmediately();
            } else {
                ancestor.dismiss();
                // A plain Dialog has no known parent.
                ancestor = null;
            }
        }
    }

    /** Finishes the dialog and closes all of its ancestors. */
    public static void finishAll(Dialog dialog, Runnable done) {
        finish(dialog, () -> {
            if (dialog instanceof MorphDialog) {
                ((MorphDialog) dialog).closeAncestors();
            }
            if (done != null) done.run();
        });
    }

    /** Closes the whole group, then invokes a Kotlin Function0 action. */
    public static void groupConfirm(Dialog dialog, Object action) {
        finishAll(dialog, () -> {
            try {
                // The action must implement Function0. Any failure, including an exception from
                // the action itself (wrapped by reflection), is logged and not rethrown.
                Class.forName("kotlin.jvm.functions.Function0")
                    .getMethod("invoke").invoke(action);
            } catch (Exception e) {
                Log.e("MorphDialog", "group confirmation", e);
            }
        });
    }

    // Detaches the PopupBackdrop listeners in this view tree, so their
    // blur is released while the dialog animates closed.
    private static void releaseBlur(View root) {
        if (root == null) return;
        try {
            // Only a tag whose class is PopupBackdrop is treated as the listener; any other tag
            // value is ignored.
            Object detachListener = root.getTag(R.id.popup_backdrop);
            if (detachListener != null && detachListener.getClass().getName()
                    .equals("io.nekohasekai.sagernet.ui.PopupBackdrop")) {
                View.OnAttachStateChangeListener listener =
                    (View.OnAttachStateChangeListener) detachListener;
                listener.onViewDetachedFromWindow(root);
            }
        } catch (RuntimeException ignored) {
            // The listener only releases resources; a missed release is
            // preferred over a crash.
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                releaseBlur(group.getChildAt(i));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When not cancellable, back is ignored completely; the platform handling is never called.
        if (cancellable) dismiss();
    }

}
