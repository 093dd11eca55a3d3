/*
 * Hosts nested drawer pages, each a framed container with a header and a fragment, stacked over
 * the drawer's root view and slid in or out with animation. Every activity gets a State holding a
 * DrawerHistory; each call to open, back or dismiss runs through that history's begin, push, pop
 * and complete calls, which gate transitions that overlap. Fragments are added and removed by
 * reflection through a shared FragmentApi. Each Page holds the animation layers and work or layout
 * leases for its transition, and releases them when it finishes, is removed or is detached.
 * captureRoot and rootReady save the root view's state and restore it when the root is rebuilt.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.nekohasekai.sagernet.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class DrawerNavigator {

    /**
     * Id of the FrameLayout in the activity layout; child 0 is the root drawer view and later
     * children are pushed pages.
     */
    private static final int HOST = R.id.nav_glass_page_host;
    /**
     * Keyed weakly so a collected activity drops its entry; destroy removes the entry explicitly.
     */
    private static final WeakHashMap<Activity, State> states = new WeakHashMap<>();
    private static volatile FragmentApi fragmentApi;

    /**
     * Double-checked lazy init: the volatile read skips the lock once the API is built, and the
     * synchronized recheck ensures only one FragmentApi is stored.
     */
    private static FragmentApi api() throws ReflectiveOperationException {
        FragmentApi value = fragmentApi;
        if (value != null) return value;
        synchronized (DrawerNavigator.class) {
            if (fragmentApi == null) fragmentApi = new FragmentApi();
            return fragmentApi;
        }
    }

    // Resolves the reflective fragment API and caches the tools fragment constructor ahead of use.
    public static void preload() throws ReflectiveOperationException {
        api().constructor("io.nekohasekai.sagernet.ui.ToolsFragment");
    }

    private static State state(Activity activity) {
        State value = states.get(activity);
        if (value == null) {
            value = new State();
            states.put(activity, value);
        }
        return value;
    }

    /**
     * Records requestId as the current root, then restores the saved snapshot into the root child
     * after it has been laid out.
     */
    public static void rootReady(Activity activity, int requestId) {
        State state = state(activity);
        state.history.root(requestId);
        View host = activity.findViewById(HOST);
        if (!(host instanceof FrameLayout layout)) return;
        SparseArray<Parcelable> saved = state.history.snapshot();
        View child = layout.getChildCount() > 0 ? layout.getChildAt(0) : null;
        // Nothing to restore when no snapshot was remembered or the host is still empty.
        if (saved == null || child == null) return;
        layout.post(() -> {
            // The root may have been replaced by a newer request, or the child swapped, before the
            // post runs; restoring into a different view would apply foreign state.
            if (state.history.root() == requestId
                    && layout.getChildCount() > 0
                    && layout.getChildAt(0) == child) {
                child.restoreHierarchyState(saved);
                restoreIndependent(child, saved);
            }
        });
    }

    /**
     * Saves the root child's view state into the history, including subtrees that opt out of
     * saving from their parent.
     */
    public static void captureRoot(Activity activity) {
        State state = states.get(activity);
        if (state == null) return;
        View host = activity.findViewById(HOST);
        if (!(host instanceof FrameLayout layout) || layout.getChildCount() == 0) return;
        SparseArray<Parcelable> saved = new SparseArray<>();
        View child = layout.getChildAt(0);
        child.saveHierarchyState(saved);
        saveIndependent(child, saved);
        state.history.remember(saved);
    }

    /**
     * saveHierarchyState on a parent skips children whose save-from-parent flag is off, so the
     * tree is walked and each such child saves itself into the same array; the recursion continues
     * below it to reach deeper opted-out views.
     */
    private static void saveIndependent(View view, SparseArray<Parcelable> out) {
        if (!(view instanceof ViewGroup group)) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!child.isSaveFromParentEnabled()) child.saveHierarchyState(out);
            saveIndependent(child, out);
        }
    }

    /**
     * Mirrors saveIndependent so opted-out children read back the entries they wrote.
     */
    private static void restoreIndependent(View view, SparseArray<Parcelable> in) {
        if (!(view instanceof ViewGroup group)) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (!child.isSaveFromParentEnabled()) child.restoreHierarchyState(in);
            restoreIndependent(child, in);
        }
    }

    /**
     * Returns false when nothing can be opened (host missing, hidden or empty, or fragment setup
     * fails), and true when a page was started or history refused to begin, so a transition
     * already in progress absorbs the request.
     */
    public static boolean open(
            Activity activity,
            String title,
            String fragmentClass
    ) {
        View current = activity.findViewById(HOST);
        if (!(current instanceof FrameLayout host) || !host.isShown()) return false;
        if (host.getChildCount() == 0) return false;
        State state = state(activity);
        if (!state.history.begin()) return true;
        Page page = new Page();
        page.host = host;
        Page previous = state.history.current();
        // An earlier page still animating in is snapped to its final state first, so its view is
        // fully shown before it becomes the new page's parent.
        if (previous != null) settleOpening(previous);
        // The first page sits over the root child at index 0; later pages stack over the page
        // below them.
        page.parent = previous == null
                ? host.getChildAt(0)
                : previous.view;

        LinearLayout frame = new LinearLayout(activity);
        page.view = frame;
        frame.setOrientation(LinearLayout.VERTICAL);
        int pad = UiComponents.dp(activity, 10f);
        frame.setPadding(pad, pad, pad, pad);
        // A clickable frame consumes touches so they never reach the parent page beneath it.
        frame.setClickable(true);
        frame.setBackgroundColor(JJGlassToolbar.matteColor(activity));
        LinearLayout header = UiComponents.header(activity, title, () -> back(activity));
        frame.addView(
                header,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        DrawerDesign.nestedHeader(header);

        FrameLayout content = new FrameLayout(activity);
        // The fragment transaction needs a unique container id; a generated one avoids clashing
        // with ids inside other pages.
        content.setId(View.generateViewId());
        frame.addView(
                content,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        );
        host.addView(
                frame,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // Pushed before the fragment is created so the failure path can pop it and the header's
        // back action finds it as current.
        state.history.push(page);
        page.motion = DrawerWorkGate.begin(host);
        page.backgroundLayout = DrawerLayoutGuard.background(host);
        frame.addOnAttachStateChangeListener(page);
        try {
            FragmentApi api = api();
            page.manager = api.manager
                    .invoke(activity);
            page.fragment = api.constructor(fragmentClass).newInstance();
            Bundle arguments = new Bundle();
            arguments.putBoolean("glass_drawer_page", true);
            api.setArguments.invoke(page.fragment, arguments);
            Object transaction = api.begin.invoke(page.manager);
            api.add.invoke(
                    transaction,
                    content.getId(),
                    page.fragment
            );
            // commitNowAllowingStateLoss runs the transaction synchronously, so getView right
            // after can already return the fragment's view.
            api.commit.invoke(transaction);
            View fragmentView = (View) api.getView.invoke(page.fragment);
            if (fragmentView != null) {
                // The drawer header replaces the fragment's own toolbar, so that toolbar is hidden
                // and the view's padding cleared.
                View fragmentToolbar = fragmentView.findViewById(R.id.toolbar);
                if (fragmentToolbar != null)
                    fragmentToolbar.setVisibility(View.GONE);
                fragmentView.setPadding(0, 0, 0, 0);
                DrawerAppearance.settingsPage(fragmentView);
                RosePalette.prepareForDisplay(fragmentView);
            }
            startAfterLayout(activity, state, page);
            return true;
        } catch (Exception e) {
            Log.e("DrawerNavigator", "Cannot open drawer child", e);
            state.history.pop();
            remove(page);
            state.history.complete();
            return false;
        }
    }

    /**
     * Returns true whenever a page exists, even when history refuses to begin, so the caller
     * treats back as consumed.
     */
    public static boolean back(Activity activity) {
        State state = states.get(activity);
        if (state == null || state.history.depth() == 0) return false;
        if (state.history.begin()) {
            Page page = state.history.current();
            settleOpening(page);
            transition(activity, state, page, false);
        }
        return true;
    }

    private static void startAfterLayout(
            Activity activity,
            State state,
            Page page
    ) {
        // The slide offset is mirrored for right-to-left layouts, for example 22dp becomes -22dp.
        float direction =
                page.view.getLayoutDirection()
                        == View.LAYOUT_DIRECTION_RTL
                        ? -1f
                        : 1f;
        // Sets the start pose before the first frame so the page is never drawn at rest before it
        // animates in.
        page.view.setAlpha(0f);
        page.view.setTranslationX(UiComponents.dp(activity, 22f) * direction);
        page.pendingStart = () -> {
            page.pendingStart = null;
            // By the first frame the page may have been replaced or detached; then only its leases
            // are released and no animation starts.
            if (state.history.current() != page
                    || !page.view.isAttachedToWindow()) {
                page.releaseMotion();
                return;
            }
            transition(activity, state, page, true);
        };
        // Runs once on the first pre-draw after layout, removes itself and starts the transition;
        // returning true lets that frame draw.
        page.ready = () -> {
            if (page.observer != null && page.observer.isAlive())
                page.observer.removeOnPreDrawListener(page.ready);
            page.observer = null;
            page.ready = null;
            if (page.pendingStart != null) page.pendingStart.run();
            return true;
        };
        page.observer = page.view.getViewTreeObserver();
        page.observer.addOnPreDrawListener(page.ready);
    }

    /**
     * Undoes whatever startAfterLayout scheduled, both the pre-draw listener and any posted start,
     * so a removed or detached page never animates.
     */
    public static void cancelPending(Page page) {
        if (page.observer != null
                && page.observer.isAlive()
                && page.ready != null) {
            page.observer.removeOnPreDrawListener(page.ready);
        }
        page.observer = null;
        page.ready = null;
        if (page.pendingStart != null) {
            page.view.removeCallbacks(page.pendingStart);
            page.pendingStart = null;
        }
    }

    private static void transition(
            Activity activity,
            State state,
            Page page,
            boolean opening
    ) {
        // The work gate and layout lease can be released by an early unlock or a finished opening,
        // so a later closing transition takes them again.
        if (page.motion == null) {
            page.motion = DrawerWorkGate.begin(page.host);
            page.backgroundLayout = DrawerLayoutGuard.background(page.host);
        }
        float distance = UiComponents.dp(activity, 22f);
        float parallax = UiComponents.dp(activity, 7f);
        float direction =
                page.view.getLayoutDirection()
                        == View.LAYOUT_DIRECTION_RTL
                        ? -1f
                        : 1f;
        distance *= direction;
        parallax *= direction;
        // Cancelling with a cleared end action keeps the end action of an earlier animation on the
        // same view from running mid-transition.
        AppMotion.animate(page.parent).withEndAction(null).cancel();
        AppMotion.animate(page.view).withEndAction(null).cancel();
        page.parentLayer = DrawerLayers.acquire(page.parent);
        page.pageLayer = DrawerLayers.acquire(page.view);
        // Opening moves the parent 7dp the opposite way while the page fades in and slides from
        // 22dp to 0 over 540 ms.
        if (opening) {
            page.opening = true;
            page.earlyUnlocked = false;
            page.view.setAlpha(0f);
            page.view.setTranslationX(distance);
            AppMotion.interpolate(AppMotion.animate(page.parent)
                            .alpha(1f)
                            .translationX(-parallax)
                            .setDuration(540), new DrawerMotion.Ease())
                    .start();
            // Unlocks the history early once the opening animation has run for 240 ms.
            AppMotion.interpolate(AppMotion.animate(page.view)
                            .alpha(1f)
                            .translationX(0f)
                            .setDuration(540), new DrawerMotion.Ease())
                    .setUpdateListener(animation -> {
                        if (!page.opening
                                || page.earlyUnlocked
                                || state.history.current() != page
                                || animation.getCurrentPlayTime() < 240L) return;
                        // Completing here lets the next navigation begin while the animation
                        // finishes; only the work gate is released, and the layers stay held until
                        // the end action.
                        page.earlyUnlocked = true;
                        state.history.complete();
                        page.releaseWorkGate();
                    })
                    .withEndAction(() -> {
                        page.opening = false;
                        AppMotion.animate(page.view).setUpdateListener(null);
                        // If another page was pushed or this one is leaving, the parent is left as
                        // is and only the leases are freed.
                        if (state.history.current() != page) {
                            page.releaseMotion();
                            return;
                        }
                        page.parent.setVisibility(View.INVISIBLE);
                        RosePalette.hideDrawerParent(page.parent);
                        reset(page.parent);
                        state.history.complete();
                        page.releaseMotion();
                    })
                    .start();
        } else {
            // Closing first reveals the parent at the parallax offset, then slides it back to 0
            // while the page fades out toward +22dp.
            RosePalette.revealDrawerParent(page.parent);
            page.parent.setVisibility(View.VISIBLE);
            page.parent.setAlpha(1f);
            page.parent.setTranslationX(-parallax);
            AppMotion.interpolate(AppMotion.animate(page.parent)
                            .alpha(1f)
                            .translationX(0f)
                            .setDuration(540), new DrawerMotion.Ease())
                    .start();
            AppMotion.interpolate(AppMotion.animate(page.view)
                            .alpha(0f)
                            .translationX(distance)
                            .setDuration(540), new DrawerMotion.Ease())
                    .withEndAction(() -> {
                        // A page that is no longer current was already popped and removed
                        // elsewhere, so it is not popped twice.
                        if (state.history.current() != page) return;
                        state.history.pop();
                        remove(page);
                        state.history.complete();
                    })
                    .start();
        }
    }

    /**
     * Snaps an interrupted opening to its end pose: page at rest, parent hidden and reset, and
     * leases released.
     */
    private static void settleOpening(Page page) {
        if (page == null || !page.opening) return;
        page.opening = false;
        AppMotion.animate(page.view)
                .setUpdateListener(null)
                .withEndAction(null)
                .cancel();
        AppMotion.animate(page.parent).withEndAction(null).cancel();
        reset(page.view);
        page.parent.setVisibility(View.INVISIBLE);
        RosePalette.hideDrawerParent(page.parent);
        reset(page.parent);
        page.releaseMotion();
    }

    private static void reset(View view) {
        view.setAlpha(1f);
        view.setTranslationX(0f);
    }

    /**
     * Tears down one page: stops pending and running motion, shows the parent again, removes the
     * fragment and detaches the frame.
     */
    private static void remove(Page page) {
        cancelPending(page);
        page.opening = false;
        page.view.removeOnAttachStateChangeListener(page);
        AppMotion.animate(page.view)
                .setUpdateListener(null)
                .withEndAction(null)
                .cancel();
        AppMotion.animate(page.parent).withEndAction(null).cancel();
        RosePalette.revealDrawerParent(page.parent);
        page.parent.setVisibility(View.VISIBLE);
        reset(page.parent);
        // The fragment or manager is still null when open failed before creating them.
        if (page.fragment != null && page.manager != null) {
            try {
                FragmentApi api = api();
                Object transaction = api.begin.invoke(page.manager);
                api.remove.invoke(transaction, page.fragment);
                api.commit.invoke(transaction);
            } catch (Exception e) {
                Log.e("DrawerNavigator", "Cannot remove child", e);
            }
        }
        page.host.removeView(page.view);
        page.releaseMotion();
    }

    /**
     * Pops and removes pages from the top down until history is empty, then closes the history
     * step once.
     */
    public static void dismiss(Activity activity) {
        State state = states.get(activity);
        if (state == null) return;
        Page page;
        while ((page = state.history.pop()) != null) remove(page);
        state.history.complete();
    }

    public static void destroy(Activity activity) {
        dismiss(activity);
        states.remove(activity);
    }

    public static final class State {

        /**
         * Tracks the stack of pages, the root request id and the saved root snapshot.
         */
        final DrawerHistory<Page, SparseArray<Parcelable>> history =
                new DrawerHistory<>();

        private State() {
        }
    }

    /**
     * Lives from open until remove; the attach listener makes a detached page drop any pending
     * start and its leases.
     */
    public static final class Page implements View.OnAttachStateChangeListener {
        FrameLayout host;
        LinearLayout view;
        View parent;
        Object manager;
        Object fragment;
        ViewTreeObserver observer;
        ViewTreeObserver.OnPreDrawListener ready;
        Runnable pendingStart;
        DrawerLayers.Lease parentLayer;
        DrawerLayers.Lease pageLayer;
        DrawerLayoutGuard.Lease backgroundLayout;
        boolean opening;
        boolean earlyUnlocked;
        DrawerWorkGate.Lease motion;

        private Page() {
        }

        /**
         * The field is cleared before close so a reentrant or repeated call cannot close the same
         * lease twice.
         */
        void releaseWorkGate() {
            DrawerWorkGate.Lease current = motion;
            if (current != null) {
                motion = null;
                current.close();
            }
        }

        /**
         * Each lease is closed and cleared, so calling this again from detach, end actions or
         * remove does nothing more.
         */
        void releaseMotion() {
            if (backgroundLayout != null) {
                backgroundLayout.close();
                backgroundLayout = null;
            }
            if (parentLayer != null) {
                parentLayer.close();
                parentLayer = null;
            }
            if (pageLayer != null) {
                pageLayer.close();
                pageLayer = null;
            }
            releaseWorkGate();
        }

        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            cancelPending(this);
            releaseMotion();
        }
    }

    /**
     * Method handles resolved once by name from the AndroidX fragment library, with classes loaded
     * without initialising them.
     */
    public static final class FragmentApi {

        final Method manager;
        final Method setArguments;
        final Method getView;
        final Method begin;
        final Method add;
        final Method remove;
        final Method commit;
        final ConcurrentHashMap<String, Constructor<?>> constructors =
                new ConcurrentHashMap<>();

        FragmentApi() throws ReflectiveOperationException {
            ClassLoader loader = DrawerNavigator.class.getClassLoader();
            Class<?> fragment =
                    Class.forName("androidx.fragment.app.Fragment", false, loader);
            Class<?> transaction = Class.forName(
                    "androidx.fragment.app.FragmentTransaction",
                    false,
                    loader
            );
            manager = Class
                    .forName(
                            "androidx.fragment.app.FragmentActivity",
                            false,
                            loader
                    )
                    .getMethod("getSupportFragmentManager");
            setArguments = fragment.getMethod("setArguments", Bundle.class);
            getView = fragment.getMethod("getView");
            begin = Class.forName(
                            "androidx.fragment.app.FragmentManager",
                            false,
                            loader
                    )
                    .getMethod("beginTransaction");
            add = transaction.getMethod("add", int.class, fragment);
            remove = transaction.getMethod("remove", fragment);
            commit = transaction.getMethod("commitNowAllowingStateLoss");
        }

        /**
         * Caches no-argument constructors by class name; putIfAbsent keeps one shared instance
         * when two threads resolve the same name at once.
         */
        Constructor<?> constructor(String name)
                throws ReflectiveOperationException {
            Constructor<?> value = constructors.get(name);
            if (value != null) return value;
            ClassLoader loader = DrawerNavigator.class.getClassLoader();
            value = Class.forName(name, false, loader).getConstructor();
            Constructor<?> existing = constructors.putIfAbsent(name, value);
            return existing == null ? value : existing;
        }
    }
}
