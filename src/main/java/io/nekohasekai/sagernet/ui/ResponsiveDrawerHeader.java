/*
 * Rebuilds a drawer header container in place into a vertical layout. The top row holds the back
 * control beside a title with a keyword-chosen subtitle, and any extra action views go into a
 * wrapping row below it. bind reads the children that UiComponents.drawerHeader left in the
 * container, detaches them, restyles them and re-adds them inside new layouts. It then hands every
 * piece to DrawerDesign.heading for final styling. Flow is the custom wrapping layout for the
 * actions, and it mirrors placement for right-to-left layouts.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class ResponsiveDrawerHeader {
    public static void bind(ViewGroup container) {
        UiComponents.drawerHeader(container);
        // Anything other than a LinearLayout with at least a back view and a title is left exactly
        // as drawerHeader produced it.
        if (!(container instanceof LinearLayout) || container.getChildCount() < 2) return;
        LinearLayout root = (LinearLayout) container;
        Context context = container.getContext();
        View back = root.getChildAt(0);
        // The cast assumes child 1 is a TextView; any other view type throws ClassCastException
        // here.
        TextView title = (TextView) root.getChildAt(1);
        List<View> actions = new ArrayList<>();
        // Every child from index 2 onward counts as an action, in its original order.
        for (int index = 2; index < root.getChildCount(); index++) {
            actions.add(root.getChildAt(index));
        }
        // A view can have only one parent, so the children must be detached before they are
        // re-added to the new header, labels or flow layouts; adding them while still attached
        // would throw IllegalStateException.
        root.removeAllViews();

        back.setMinimumWidth(UiComponents.dp(context, 44));
        back.setMinimumHeight(UiComponents.dp(context, 48));
        if (back instanceof ViewGroup) {
            ViewGroup complexBack = (ViewGroup) back;
            // Every TextView directly inside a composite back view gets the glyph, loses its
            // padding and fills its parent, so the glyph stays inside the 44×48 dp tap target.
            for (int index = 0; index < complexBack.getChildCount(); index++) {
                View child = complexBack.getChildAt(index);
                if (child instanceof TextView) {
                    TextView text = (TextView) child;
                    text.setText("‹");
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
                    text.setMinimumWidth(0);
                    text.setPadding(0, 0, 0, 0);
                    text.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                }
            }
        }
        back.setContentDescription("返回菜单");

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(back, new LinearLayout.LayoutParams(
            UiComponents.dp(context, 44), UiComponents.dp(context, 48)));

        LinearLayout labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setGravity(Gravity.CENTER_VERTICAL);
        // The single-argument setTextSize uses scaled pixels, unlike the explicit dip unit used
        // for the back glyph.
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.START);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        title.setMinimumHeight(0);
        labels.addView(title, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        // The subtitle text comes from the title's current text, so it is fixed at bind time and
        // does not follow later title changes.
        TextView subtitle = DrawerDesign.label(
            context, description(title.getText().toString()), 11, false);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = UiComponents.dp(context, 5);
        labels.addView(subtitle, subtitleParams);
        // Zero width with weight 1 makes the labels take whatever width the back control leaves,
        // so a long title ellipsizes instead of pushing the row wider.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        labelParams.setMarginStart(UiComponents.dp(context, 14));
        header.addView(labels, labelParams);

        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.START);
        root.addView(header, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        // flow stays null when there are no actions, and that null is what DrawerDesign.heading
        // receives.
        Flow flow = null;
        if (!actions.isEmpty()) {
            flow = new Flow(context);
            for (View action : actions) {
                flow.addView(action, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout.LayoutParams flowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            flowParams.topMargin = UiComponents.dp(context, 16);
            root.addView(flow, flowParams);
        }
        root.setPadding(0, UiComponents.dp(context, 4), 0,
            UiComponents.dp(context, 12));
        DrawerDesign.heading(root, back, title, subtitle, flow);
    }

    /**
     * Checks the keywords in a fixed order and returns the first match, so a title containing two
     * keywords gets the subtitle of the earlier check. A title with none of them gets the fallback
     * brand string.
     */
    private static String description(String title) {
        if (title.contains("路由")) return "按规则安排每一次连接";
        if (title.contains("设置")) return "按你的习惯，轻松设置";
        if (title.contains("工具")) return "常用工具，随手可用";
        if (title.contains("关于")) return "简单好用，持续打磨";
        return "JiajiaBox";
    }

    /**
     * Wraps action views into rows, placing them from the right in RTL layouts.
     */
    private static final class Flow extends ViewGroup {
        private final int gap;

        Flow(Context context) {
            super(context);
            gap = UiComponents.dp(context, 8);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int available = MeasureSpec.getSize(widthSpec);
            // Clamped at zero so padding wider than the spec cannot give children a negative
            // limit.
            int width = Math.max(0, available - getPaddingLeft() - getPaddingRight());
            int line = 0;
            int used = 0;
            int total = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // The used > 0 check means a child always goes on the current row when that row is
                // empty, even if it is wider than the content. For example, with a 200 px content
                // width, an 8 px gap and children 90, 90 and 50 wide, the first two share a row at
                // 188 px, and 188 + 8 + 50 = 246 wraps the third.
                if (used > 0 && used + gap + childWidth > width) {
                    total += line + gap;
                    line = 0;
                    used = 0;
                }
                if (used > 0) used += gap;
                used += childWidth;
                line = Math.max(line, childHeight);
            }
            // Only the last row's height is added after the loop. With 40 px rows in the example
            // above and no padding, the total is 40 + 8 + 40 = 88.
            total += line + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(
                resolveSize(available, widthSpec), resolveSize(total, heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int contentWidth = width - getPaddingLeft() - getPaddingRight();
            int y = getPaddingTop();
            int x = 0;
            int line = 0;
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.getVisibility() == GONE) continue;
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // This must repeat the wrapping rule from onMeasure exactly; otherwise the rows
                // placed here would not match the height that was measured.
                if (x > 0 && x + gap + childWidth > contentWidth) {
                    y += line + gap;
                    x = 0;
                    line = 0;
                }
                if (x > 0) x += gap;
                // In RTL, x is measured from the right padding edge. For example, with width 300,
                // no padding, x 0 and a 90 px child, the child's left edge is 210.
                int childLeft = rtl
                    ? width - getPaddingRight() - x - childWidth
                    : getPaddingLeft() + x;
                child.layout(
                    childLeft, y, childLeft + childWidth, y + childHeight);
                x += childWidth;
                line = Math.max(line, childHeight);
            }
        }
    }
}
