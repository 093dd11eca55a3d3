/*
 * Restyles an already-built dialog window by walking its content view tree, deciding what kind of
 * dialog it holds, and rebuilding it into a UiComponents surface with a title, a body and an
 * action row. adoptWindow is the entry point: a window it already owns only gets refreshed,
 * platform alert layouts go to adoptNative, a heading followed by three or more actions goes to
 * adoptStacked, and other column layouts go to adopt as select, input or confirm. Every rebuild
 * detaches the existing views and moves them into the new tree. It then installs that tree through
 * the owning Dialog when one is found, and sets a transparent background and the app's dialog
 * animations.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Dialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class DialogTemplates {
    /**
     * Only SELECT changes behaviour here: it makes styleBody treat action-like body children as
     * choices, while INPUT and CONFIRM are handled alike.
     */
    public enum Kind { SELECT, INPUT, CONFIRM }

    /**
     * Descends through groups that have exactly one child until it meets a vertical LinearLayout.
     * For example, content FrameLayout, then one wrapper, then a vertical column returns that
     * column. It returns null when it first reaches a leaf, a horizontal layout that is not a
     * single-child group, or a group with zero or several children.
     */
    private static LinearLayout mainColumn(View view) {
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.VERTICAL) {
            return (LinearLayout) view;
        }
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 1) {
            return mainColumn(((ViewGroup) view).getChildAt(0));
        }
        return null;
    }

    /**
     * True when any view in the subtree is a managed list, an AbsListView or a RadioGroup;
     * adoptWindow sends such trees to adoptNative instead of the generic path.
     */
    private static boolean blocked(View view) {
        if (DrawerAppearance.isManagedList(view) || view instanceof AbsListView || view instanceof RadioGroup) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (blocked(group.getChildAt(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts EditText views in the subtree, the view itself included; a count above zero makes
     * adoptWindow pick INPUT over CONFIRM.
     */
    private static int edits(View view) {
        int count = view instanceof EditText ? 1 : 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                count += edits(group.getChildAt(index));
            }
        }
        return count;
    }

    private static boolean scrolling(View view) {
        if (view instanceof ScrollView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                if (scrolling(group.getChildAt(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only if some ScrollView in the subtree contains at least one action-like view; each
     * branch stops at its first ScrollView, whose whole subtree countChoices already covers.
     */
    private static boolean hasScrollingChoices(View view) {
        if (view instanceof ScrollView) return countChoices(view) > 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) if (hasScrollingChoices(group.getChildAt(index))) return true;
        }
        return false;
    }

    /**
     * Counts action-like views across the subtree. A clickable FrameLayout wrapping a clickable
     * TextView counts as two.
     */
    private static int countChoices(View view) {
        int total = actionLike(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) total += countChoices(group.getChildAt(index));
        }
        return total;
    }

    /**
     * Accepts a clickable TextView that is neither editable nor checkable (Button qualifies as a
     * TextView subclass). It also accepts a clickable FrameLayout whose only child is a TextView.
     * Checkboxes and switches are excluded so they stay body content.
     */
    private static boolean actionLike(View view) {
        if (!view.isClickable() || view instanceof EditText || view instanceof CompoundButton) return false;
        if (view instanceof TextView) return true;
        return view instanceof FrameLayout && ((ViewGroup) view).getChildCount() == 1 && ((ViewGroup) view).getChildAt(0) instanceof TextView;
    }

    /**
     * Returns the view itself if it is action-like, or every child of a horizontal row when all of
     * them are action-like. A single non-action child, a vertical layout or any other view yields
     * an empty list, and so does an empty row.
     */
    private static List<View> footer(View view) {
        List<View> result = new ArrayList<>();
        if (actionLike(view)) {
            result.add(view);
            return result;
        }
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL) {
            ViewGroup row = (ViewGroup) view;
            for (int index = 0; index < row.getChildCount(); index++) {
                View child = row.getChildAt(index);
                if (!actionLike(child)) return new ArrayList<>();
                result.add(child);
            }
        }
        return result;
    }

    /**
     * A null window, a missing content view or a content view with zero or several children all
     * give false; otherwise UiComponents.owns decides on the single child.
     */
    public static boolean ownsWindow(Window window) {
        if (window == null) {
            return false;
        }
        View content = window.findViewById(android.R.id.content);
        return content instanceof ViewGroup
                && ((ViewGroup) content).getChildCount() == 1
                && UiComponents.owns(((ViewGroup) content).getChildAt(0));
    }

    /**
     * Returns true once the window is restyled or refreshed; false leaves the original layout in
     * place. Calling it again on an owned window only refreshes, so the tree is never rebuilt
     * twice.
     */
    public static boolean adoptWindow(Window window) {
        if (window == null) {
            return false;
        }
        if (ownsWindow(window)) {
            UiComponents.refresh(window.findViewById(android.R.id.content));
            return true;
        }
        View root = window.findViewById(android.R.id.content);
        if (root == null) {
            return false;
        }
        if (blocked(root)) {
            return adoptNative(window);
        }
        // Without a single vertical column, or with an empty one, the layout cannot be split into
        // title, body and footer here.
        LinearLayout main = mainColumn(root);
        if (main == null || main.getChildCount() == 0) {
            return adoptNative(window);
        }
        // When every child is a clickable JJGlassCapsule, the dialog becomes a direct selection
        // with a fixed title and an added cancel action.
        boolean allCapsules = true;
        for (int index = 0; index < main.getChildCount(); index++) {
            if (!(main.getChildAt(index) instanceof JJGlassCapsule) || !main.getChildAt(index).isClickable()) allCapsules = false;
        }
        if (allCapsules) {
            return adopt(window, Kind.SELECT, "切换分组", true);
        }
        int actionCount = 0;
        // Counts action-like children backwards from the end and stops before index 0, so the
        // first child is never counted. For children [heading, text, a, b, c] the count is 3,
        // which qualifies for the stacked layout when the heading is a non-clickable TextView.
        for (int index = main.getChildCount() - 1; index > 0 && actionLike(main.getChildAt(index)); index--) actionCount++;
        if (actionCount >= 3 && main.getChildAt(0) instanceof TextView && !main.getChildAt(0).isClickable()) {
            return adoptStacked(window, main, actionCount);
        }
        // The last child must supply one or two footer actions; none or more than two means the
        // native path is tried instead.
        List<View> actions = footer(main.getChildAt(main.getChildCount() - 1));
        if (actions.isEmpty() || actions.size() > 2) return adoptNative(window);
        // An action-like view above the footer means the layout is not a plain heading, body and
        // footer, so the window is left unchanged.
        for (int index = 0; index < main.getChildCount() - 1; index++) {
            if (actionLike(main.getChildAt(index))) {
                return false;
            }
        }
        TextView heading = main.getChildAt(0) instanceof TextView
                && !(main.getChildAt(0) instanceof EditText)
                ? (TextView) main.getChildAt(0)
                : null;
        // The heading must be a non-editable, non-clickable TextView, because adopt drops it and
        // reuses its text as the new title.
        if (heading == null || heading.isClickable()) {
            return false;
        }
        int fields = edits(main);
        // Scrolling choices win over fields, so a list with a search box is SELECT; otherwise any
        // EditText gives INPUT, and none gives CONFIRM.
        return adopt(window, hasScrollingChoices(main) ? Kind.SELECT : fields > 0 ? Kind.INPUT : Kind.CONFIRM, heading.getText(), false);
    }

    /**
     * Leading children become body text, with the first one enlarged and bold as the title.
     * Trailing actions except the last are stacked full width at ACTION_HEIGHT with 8dp gaps. The
     * last action sits alone in an action row 16dp below. With 5 children and 3 actions,
     * firstAction is 2: indices 2 and 3 are stacked, and 4 goes in the row.
     */
    private static boolean adoptStacked(Window window, LinearLayout source, int actions) {
        Context context = source.getContext();
        int firstAction = source.getChildCount() - actions;
        List<View> items = new ArrayList<>();
        // The children are copied first because detaching them from source would shift the
        // remaining indices during the loop.
        for (int index = 0; index < source.getChildCount(); index++) items.add(source.getChildAt(index));
        FrameLayout surface = UiComponents.surface(context);
        LinearLayout body = UiComponents.column(context);
        surface.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < items.size(); index++) {
            View view = items.get(index);
            detach(view);
            if (index >= firstAction) {
                if (index == items.size() - 1) {
                    LinearLayout row = UiComponents.actions(context);
                    UiComponents.addAction(row, view);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.topMargin = UiComponents.dp(context, 16);
                    body.addView(row, params);
                } else {
                    UiComponents.action(view);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiComponents.dp(context, UiComponents.ACTION_HEIGHT));
                    params.topMargin = UiComponents.dp(context, 8);
                    body.addView(view, params);
                }
            } else {
                styleBody(view, false);
                // Original padding is cleared so the text lines up with the new column's own
                // padding.
                view.setPaddingRelative(0, 0, 0, 0);
                if (view instanceof TextView) {
                    ((TextView) view).setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    if (index == 0) {
                        ((TextView) view).setTextSize(18);
                        ((TextView) view).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    }
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (index > 0) params.topMargin = UiComponents.dp(context, 12);
                body.addView(view, params);
            }
        }
        setContent(window, surface);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(AppMotion.dialogAnimations(window.getContext()));
        return true;
    }

    /**
     * Depth-first search for the first TextView whose id resource name is alertTitle. Views
     * without a resolvable id make getResourceEntryName throw, and the catch simply skips them.
     */
    private static TextView nativeTitle(View view) {
        if (view instanceof TextView) {
            try {
                if ("alertTitle".equals(view.getResources().getResourceEntryName(view.getId()))) return (TextView) view;
            } catch (Exception ignored) {
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView title = nativeTitle(group.getChildAt(index));
                if (title != null) return title;
            }
        }
        return null;
    }

    /**
     * Rebuilds a platform alert layout. It finds the visible buttons, the alertTitle view and one
     * body view, restyles a list adapter if there is one, then lays them out as title, body and
     * action row. It returns false without changing anything when no visible button or no title
     * exists.
     */
    private static boolean adoptNative(Window window) {
        View root = window.findViewById(android.R.id.content);
        if (root == null) return false;
        Context context = root.getContext();
        List<View> actions = new ArrayList<>();
        // Buttons are collected in this order, button2, button3 then button1, which is also their
        // order in the new action row.
        int[] actionIds = { android.R.id.button2, android.R.id.button3, android.R.id.button1 };
        for (int id : actionIds) {
            View candidate = window.findViewById(id);
            if (candidate != null && candidate.getVisibility() == View.VISIBLE) actions.add(candidate);
        }
        if (actions.isEmpty()) return false;
        TextView title = nativeTitle(window.findViewById(android.R.id.content));
        if (title == null) return false;
        // The body is the custom view if it has children, otherwise the list, otherwise the
        // message; if none exists the window is left alone.
        View body = window.findViewById(android.R.id.custom);
        if (!(body instanceof ViewGroup) || ((ViewGroup) body).getChildCount() == 0) body = window.findViewById(android.R.id.list);
        if (body == null) body = window.findViewById(android.R.id.message);
        if (body == null) return false;
        boolean list = body instanceof ListView;
        if (list) {
            ListView view = (ListView) body;
            ListAdapter original = view.getAdapter();
            // Wraps the adapter so every row passes through UiComponents.choice. It is skipped
            // when the adapter is already wrapped, so nothing is double-wrapped, and when the list
            // has header views.
            if (original != null && !(original instanceof BoundChoices) && view.getHeaderViewsCount() == 0) {
                // setAdapter clears the list's check state and scroll position. So the checked
                // positions are cloned, and the first visible row and its pixel offset are saved,
                // then all are restored after the swap.
                SparseBooleanArray checked = view.getCheckedItemPositions() == null ? null : view.getCheckedItemPositions().clone();
                int first = view.getFirstVisiblePosition();
                View firstChild = view.getChildAt(0);
                int offset = firstChild == null ? 0 : firstChild.getTop();
                view.setAdapter(new BoundChoices(original));
                if (checked != null) {
                    for (int index = 0; index < checked.size(); index++) {
                        view.setItemChecked(checked.keyAt(index), checked.valueAt(index));
                    }
                }
                view.setSelectionFromTop(first, offset);
                DrawerAppearance.managedList(view);
            }
        }
        FrameLayout surface = UiComponents.surface(context);
        LinearLayout column = UiComponents.column(context);
        surface.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(UiComponents.title(context, title.getText()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        detach(body);
        // The message leaves the platform's scroll container, so it gets one of its own.
        boolean message = body.getId() == android.R.id.message;
        if (message) {
            ScrollView scroller = new ScrollView(context);
            scroller.addView(body);
            body = scroller;
        }
        styleBody(body, list);
        // Lists get a fixed height of maxBody. Other bodies wrap their content; the message's
        // weight lets it shrink to what the title and actions leave.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, list ? maxBody(context) : ViewGroup.LayoutParams.WRAP_CONTENT, message ? 1 : 0);
        bodyParams.topMargin = UiComponents.dp(context, 12);
        column.addView(body, bodyParams);
        LinearLayout row = UiComponents.actions(context);
        // Each button is detached from the platform button bar before joining the new row.
        for (View action : actions) {
            detach(action);
            UiComponents.addAction(row, action);
        }
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = UiComponents.dp(context, 16);
        column.addView(row, rowParams);
        setContent(window, surface);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(AppMotion.dialogAnimations(window.getContext()));
        UiComponents.refresh(surface);
        return true;
    }

    /**
     * Prefers Dialog.setContentView when the owning Dialog is found; otherwise it sets the content
     * directly on the window.
     */
    private static void setContent(Window window, View view) {
        Dialog dialog = dialogFor(window);
        if (dialog != null) {
            dialog.setContentView(view);
            return;
        }
        window.setContentView(view);
    }

    // Unwraps window callbacks exposing getWrapped() until the owning Dialog is found.
    private static Dialog dialogFor(Window window) {
        Object callback = window.getCallback();
        // Follows at most 8 wrapper levels. A callback without a public getWrapped method, or one
        // that returns itself, ends the search with null.
        for (int depth = 0; depth < 8 && callback != null; depth++) {
            if (callback instanceof Dialog) return (Dialog) callback;
            try {
                Object wrapped = callback.getClass().getMethod("getWrapped").invoke(callback);
                if (wrapped == callback) return null;
                callback = wrapped;
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * addView throws IllegalStateException for a view that still has a parent, so every moved view
     * passes through here first.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Delegates every adapter query to the wrapped adapter, so counts, ids, view types and enabled
     * states match exactly. Only the row views are changed, by UiComponents.choice. The observer
     * forwards change and invalidation events, so the ListView still refreshes when the original
     * data changes.
     */
    private static final class BoundChoices extends BaseAdapter {
        private final ListAdapter original;

        BoundChoices(ListAdapter original) {
            this.original = original;
            original.registerDataSetObserver(new DataSetObserver() {
                @Override public void onChanged() { notifyDataSetChanged(); }
                @Override public void onInvalidated() { notifyDataSetInvalidated(); }
            });
        }

        @Override public int getCount() { return original.getCount(); }
        @Override public Object getItem(int position) { return original.getItem(position); }
        @Override public long getItemId(int position) { return original.getItemId(position); }
        @Override public boolean hasStableIds() { return original.hasStableIds(); }
        @Override public int getItemViewType(int position) { return original.getItemViewType(position); }
        @Override public int getViewTypeCount() { return original.getViewTypeCount(); }
        @Override public boolean areAllItemsEnabled() { return original.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return original.isEnabled(position); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = original.getView(position, convertView, parent);
            UiComponents.choice(result);
            return result;
        }
    }

    /**
     * With direct set, all children are kept as the body inside a height-limited ScrollView, and a
     * cancel action that dismisses the owning Dialog is added; without a Dialog it returns false.
     * Otherwise the last child supplies the footer actions and is removed, and a leading TextView
     * is removed because its text is passed in as title. Callers guarantee the column has at least
     * one child.
     */
    private static boolean adopt(Window window, Kind kind, CharSequence title, boolean direct) {
        Dialog dialog = direct ? dialogFor(window) : null;
        if (direct && dialog == null) return false;
        LinearLayout source = mainColumn(window.findViewById(android.R.id.content));
        if (source == null) return false;
        Context context = source.getContext();
        List<View> children = new ArrayList<>();
        for (int index = 0; index < source.getChildCount(); index++) children.add(source.getChildAt(index));
        // The direct path starts with no actions; only the cancel action is added later.
        List<View> actions = direct ? new ArrayList<>() : footer(children.get(children.size() - 1));
        if (!direct) children.remove(children.size() - 1);
        if (!direct && !children.isEmpty() && children.get(0) instanceof TextView) children.remove(0);
        FrameLayout surface = UiComponents.surface(context);
        LinearLayout outer = UiComponents.column(context);
        surface.addView(outer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        outer.addView(UiComponents.title(context, title), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        for (View child : children) {
            detach(child);
            styleBody(child, kind == Kind.SELECT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = UiComponents.dp(context, direct ? 8 : 12);
            // ScrollView bodies get a bounded height. A positive declared height is capped at
            // maxBody, while WRAP_CONTENT or MATCH_PARENT (both negative) or no layout params use
            // maxBody itself. A ScrollView declared at 2000px on a screen where maxBody is 1056px
            // gets 1056px.
            if (child instanceof ScrollView) {
                int height = child.getLayoutParams() == null ? 0 : child.getLayoutParams().height;
                params.height = height > 0 ? Math.min(height, maxBody(context)) : maxBody(context);
            }
            body.addView(child, params);
        }
        if (direct) {
            ScrollView scroller = new ScrollView(context);
            scroller.setFillViewport(false);
            scroller.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The scroller's height is the estimated card height clamped to at least 56dp and at
            // most maxBody, so short lists do not leave empty space and long ones scroll.
            outer.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(maxBody(context), Math.max(UiComponents.dp(context, 56), SubscriptionCards.estimatedHeight(context, children)))));
        } else {
            outer.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout row = UiComponents.actions(context);
        if (direct) {
            TextView cancel = new TextView(context);
            cancel.setText(android.R.string.cancel);
            // dialog is non-null here because the direct path already returned when no Dialog was
            // found.
            cancel.setOnClickListener(unused -> dialog.dismiss());
            actions.add(cancel);
        }
        for (View action : actions) {
            detach(action);
            UiComponents.addAction(row, action);
        }
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = UiComponents.dp(context, 16);
        outer.addView(row, rowParams);
        setContent(window, surface);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(AppMotion.dialogAnimations(window.getContext()));
        // The keyboard stays hidden when the dialog opens, and the window resizes rather than
        // being covered when an input later opens it.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        UiComponents.refresh(surface);
        return true;
    }

    /**
     * The body limit is the smaller of 55% of the screen height and the screen height minus 220dp,
     * but never below 96dp. At 1920px height and density 3: min(1056, 1920 - 660 = 1260) = 1056,
     * then max(288, 1056) = 1056px.
     */
    private static int maxBody(Context context) {
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return Math.max(UiComponents.dp(context, 96), Math.min((int) (height * 0.55f), height - UiComponents.dp(context, 220)));
    }

    /**
     * Styles a subtree recursively and does not descend into managed lists. EditText views get
     * field styling. With action set, action-like views get choice styling and are not descended
     * into, so a wrapping FrameLayout is styled as one choice. Any other TextView gets text
     * styling, and groups recurse into their children.
     */
    private static void styleBody(View view, boolean action) {
        if (DrawerAppearance.isManagedList(view)) {
            return;
        }
        if (view instanceof EditText) {
            UiComponents.field((EditText) view);
            return;
        }
        if (action && actionLike(view)) {
            UiComponents.choice(view);
            return;
        }
        if (view instanceof TextView) {
            UiComponents.text((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) styleBody(group.getChildAt(index), action);
        }
    }
}
