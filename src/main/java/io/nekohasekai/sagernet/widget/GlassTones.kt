package io.nekohasekai.sagernet.widget

import android.content.Context
import android.graphics.Color
import android.util.TypedValue

/** Fixed glass colour palette and a light-theme check. */
object GlassTones {
    const val HomeBackground = 0xFFE9EBEF.toInt()
    const val GlassBlueLight = 0xFFBBDEFB.toInt()
    const val GlassBlueMid = 0xFF90CAF9.toInt()
    const val GlassBlueDeep = 0xFF64B5F6.toInt()
    const val BlueStatusStrip = 0xEF64B5F6.toInt()
    const val DockTextDark = 0xFF171A1E.toInt()

    /** True when the theme's colorBackground (white if unresolved) has a luma of at least 0.5. */
    fun isLightTheme(context: Context): Boolean {
        val value = TypedValue()
        // Falls back to white, so an unresolved attribute reads as light.
        val bg = if (context.theme.resolveAttribute(android.R.attr.colorBackground, value, true)) {
            value.data
        } else {
            Color.WHITE
        }
        // Rec. 601 luma weights; mid grey (128) gives ≈ 0.502 and counts as light.
        val luma = (0.299 * Color.red(bg) + 0.587 * Color.green(bg) + 0.114 * Color.blue(bg)) / 255.0
        return luma >= 0.5
    }
}
