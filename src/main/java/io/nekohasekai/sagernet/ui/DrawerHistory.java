package io.nekohasekai.sagernet.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Explicit Drawer page history plus per-root presentation snapshots. */
public final class DrawerHistory<P, S> {

    private final Deque<P> pages = new ArrayDeque<>();
    /**
     * Snapshots are keyed by root id. Root 0 means no root is selected, so remember() never stores
     * under 0 and snapshot() returns null there.
     */
    private final Map<Integer, S> snapshots = new HashMap<>();
    private int root;
    private boolean transitioning;

    /** Select a bottom root without erasing the user's page position. */
    public void root(int id) {
        // The page deque is not cleared, so child pages pushed under the previous root stay in
        // place.
        root = id;
    }

    public int root() {
        return root;
    }

    /** Store a snapshot for the current root; ignored when no root is selected. */
    public void remember(S snapshot) {
        if (root != 0) snapshots.put(root, snapshot);
    }

    /** The last snapshot captured for this bottom root. */
    public S snapshot() {
        return snapshots.get(root);
    }

    /** Number of pushed child pages. Root pages are not represented. */
    public int depth() {
        return pages.size();
    }

    /** The most recently pushed child page, or null at the bottom root. */
    public P current() {
        return pages.peekLast();
    }

    /** True once a UI transition owns the timeline. */
    public boolean transitioning() {
        return transitioning;
    }

    /** Get the single transition permit. */
    public boolean begin() {
        // Not reentrant. Until complete() or resetPages() runs, every later begin() returns false.
        if (transitioning) return false;
        transitioning = true;
        return true;
    }

    /** End the current transition. */
    public void complete() {
        transitioning = false;
    }

    /** Commit a new child page. */
    public void push(P page) {
        pages.addLast(page);
    }

    /** Remove the most recent child page. */
    public P pop() {
        return pages.pollLast();
    }

    /** Clear child pages and end any transition. */
    public void resetPages() {
        pages.clear();
        transitioning = false;
    }
}
