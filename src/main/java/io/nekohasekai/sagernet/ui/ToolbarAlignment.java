/*
 * Vertically centers a toolbar's visible image button on its visible title by translating the
 * button.
 */
package io.nekohasekai.sagernet.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public final class ToolbarAlignment {

    public static void align(ViewGroup toolbar) {
        TextView title = null;
        ImageButton back = null;
        // The last visible ImageButton and the last visible TextView win.
        for (int index = 0; index < toolbar.getChildCount(); ++index) {
            View child = toolbar.getChildAt(index);
            if (child instanceof ImageButton &&
                    child.getVisibility() == View.VISIBLE) {
                back = (ImageButton) child;
            }
            if (child instanceof TextView &&
                    child.getVisibility() == View.VISIBLE) {
                title = (TextView) child;
            }
        }
        if (back == null || title == null) {
            return;
        }
        // 只做垂直对齐：把按钮的中心平移到标题中心所在的高度。
        float centeredY = ((title.getTop() + title.getBottom()) -
                (back.getTop() + back.getBottom())) / 2f;
        back.setTranslationY(centeredY);
    }
}
