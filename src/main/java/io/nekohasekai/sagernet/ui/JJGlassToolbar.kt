package io.nekohasekai.sagernet.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.Toolbar
import moe.landaro.nb4a.ui.LocalAppearanceSettings

/**
 * The app's toolbar. Its title and navigation icon take the matte text colour of the local
 * light/dark appearance, or the light-surface ink while [forceLightContent] is on.
 */
class JJGlassToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Toolbar(context, attrs) {

    /** Keeps the dark ink of a light surface whatever the appearance is. */
    var forceLightContent: Boolean = false
        set(value) {
            field = value
            applyContentColor()
        }

    /** Set while the page scrolls; the toolbar keeps no backdrop sampler of its own. */
    var samplingPaused: Boolean = false

    init {
        applyContentColor()
    }

    private fun applyContentColor() {
        val color = if (forceLightContent) LIGHT_INK else matteTextColor(context)
        setTitleTextColor(color)
        navigationIcon?.mutate()?.setTint(color)
    }

    companion object {
        private const val LIGHT_INK = 0xFF141416.toInt()

        /** Text colour on the matte surface; exactly white in dark appearance. */
        @JvmStatic
        fun matteTextColor(context: Context): Int =
            if (LocalAppearanceSettings.dark(context)) 0xFFFFFFFF.toInt() else LIGHT_INK

        /** The opaque page and toolbar surface of the current appearance. */
        @JvmStatic
        fun matteColor(context: Context): Int =
            if (LocalAppearanceSettings.dark(context)) 0xFF18191C.toInt() else 0xFFFFFFFF.toInt()
    }
}
