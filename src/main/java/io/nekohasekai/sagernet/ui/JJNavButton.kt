package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import io.nekohasekai.sagernet.R

/**
 * The round floating menu button of the main layout, for pages without a toolbar. A layout that
 * gives no image or background gets the menu icon on a white disc; LocalAppearanceSettings swaps
 * the disc and the icon tint in dark appearance.
 */
class JJNavButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    init {
        if (drawable == null) setImageResource(R.drawable.ic_navigation_menu)
        if (background == null) background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFFFFFFFF.toInt())
        }
        scaleType = ImageView.ScaleType.CENTER
        elevation = 4f * resources.displayMetrics.density
        isClickable = true
        isFocusable = true
        if (contentDescription == null) contentDescription = "打开菜单"
    }
}
