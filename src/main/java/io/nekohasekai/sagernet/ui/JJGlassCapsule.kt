/*
 * Draws a rounded glass capsule behind its children, in one of three modes: a live copy of a
 * source view, a frosted or edge-lensed backdrop from GlassEngine, or an opaque themed surface.
 * Property setters reset the cached size (materialW/materialH) or null veilPaint and invalidate.
 * draw then calls ensureMaterial, which rebuilds the gradients, rim, highlight and body path
 * whenever the size differs or a reset happened. Children are drawn inside the body clip through
 * super.dispatchDraw, and the rim is stroked afterwards, so the rim sits above them. Opaque mode
 * keeps GlassEngine paused and also recolours direct TextView children.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import io.nekohasekai.sagernet.widget.GlassEngine

/**
 * Marks frostVeilColor as never set; masked 24-bit colours can never equal it.
 */
private const val VEIL_COLOR_UNSET = Int.MIN_VALUE

class JJGlassCapsule @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * A non-zero colour makes ensureMaterial use it with borderWidthDp for the rim instead of the
     * faint default.
     */
    var borderColor: Int = 0
        set(value) {
            if (field != value) {
                field = value; rimPaint.color = value; invalidate()
            }
        }

    var flatFrost: Boolean = false
        set(value) {
            if (field != value) {
                // Zeroing the cached size forces ensureMaterial to rebuild every paint on the next
                // draw; the same reset appears in the other material setters.
                field = value; materialW = 0; materialH = 0; invalidate()
            }
        }

    private val glass = GlassEngine(this)
    var frostAlpha: Float = 1f
        set(value) {
            // Values are clamped to 0.2–6, but scaledStops leaves stops untouched at factors of
            // 0.9999 or more, so only values below 1 thin the gradients.
            val v = value.coerceIn(0.2f, 6f); if (field != v) {
            field = v; materialW = 0; materialH = 0; invalidate()
        }
        }

    var frostBlur: Float = 1f
        set(value) {
            val v = value.coerceAtLeast(1f); if (field != v) {
            // The engine's snapshotScale is the reciprocal of the blur, so 4 gives 0.25.
            field = v; glass.snapshotScale = 1f / v; invalidate()
        }
        }

    var frostVeil: Float = 0f
        set(value) {
            val v = value.coerceIn(0f, 0.97f); if (field != v) {
            field = v; veilPaint = null; materialW = 0; invalidate()
        }
        }

    // Raw storage, so the opaque surface colour can be stored unmasked.
    private var veilColor: Int = VEIL_COLOR_UNSET
    var frostVeilColor: Int
        get() = veilColor
        set(value) {
            // Only the RGB bits are kept, and veil alpha comes from frostVeil; for example,
            // 0x80112233 is stored as 0x112233.
            val v = value and 0xFFFFFF; if (veilColor != v) {
            veilColor = v; veilPaint = null; materialW = 0; invalidate()
        }
        }

    /**
     * Multiplies each stop's alpha by factor and keeps its RGB; for example, 0x59FFFFFF at 0.5
     * gives alpha 89*0.5 = 44, so 0x2CFFFFFF.
     */
    private fun scaledStops(stops: IntArray, factor: Float): IntArray {
        if (factor >= 0.9999f) return stops
        val out = IntArray(stops.size)
        for (i in stops.indices) {
            val c = stops[i]
            val a = (((c ushr 24) * factor).toInt()).coerceIn(0, 255)
            out[i] = (a shl 24) or (c and 0xFFFFFF)
        }
        return out
    }

    var edgeBandDp: Float = 2.8f
        set(value) {
            if (field != value) {
                field = value; invalidate()
            }
        }

    private val edgeHiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    var edgeMagnify = 1.25f
        set(value) {
            if (field != value) {
                field = value; invalidate()
            }
        }

    /**
     * Read on every draw; assigning it does not invalidate by itself.
     */
    var edgeArcHighlight: Boolean = true

    var borderWidthDp: Float = 0.9f
        set(value) {
            val v = value.coerceAtLeast(0.4f); if (field != v) {
            field = v; materialW = 0; materialH = 0; invalidate()
        }
        }

    var showShadow: Boolean = true

    var grayFrost: Boolean = false
        set(value) {
            if (field != value) {
                field = value; materialW = 0; materialH = 0; invalidate()
            }
        }

    /**
     * A negative value means a pill shape (half the height); see cornerRadius.
     */
    var cornerRadiusDp: Float = -1f
        set(value) {
            if (field != value) {
                field = value; materialW = 0; materialH = 0; invalidate()
            }
        }

    private val bodyPath = Path()
    private val rectF = RectF()
    private var bodyFill: Paint? = null
    private var bodyGloss: Paint? = null
    private var glarePaint: Paint? = null
    private var veilPaint: Paint? = null
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var materialW = 0
    private var materialH = 0
    private val shadowRect = RectF()
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    init {
        setWillNotDraw(false)
    }

    private var opaqueVeil = false

    val morphClipForBackdrop: android.graphics.Rect? get() = morphClip
    private var morphClip: android.graphics.Rect? = null

    /**
     * A new rect is copied into the existing Rect object when there is one. Clearing it forces a
     * rebuild, because drawOpaqueMaterial overwrites bodyPath with the morph rect and only
     * ensureMaterial restores the full-size path.
     */
    fun setMorphClip(r: android.graphics.Rect?) {
        val cur = morphClip
        if (r == null) {
            if (cur == null) return
            morphClip = null
            materialW = 0
            materialH = 0
        } else {
            if (cur == r) return
            (cur ?: android.graphics.Rect().also { morphClip = it }).set(r)
        }
        DrawerOutline.changed(this)
        invalidate()
    }

    fun setOpaqueVeil(on: Boolean) {
        if (opaqueVeil == on) return
        opaqueVeil = on
        materialW = 0
        materialH = 0
        veilPaint = null
        // Keeps GlassEngine paused while the opaque surface hides the backdrop anyway.
        setSamplingPaused(on)
        invalidate()
    }

    fun setSamplingPaused(paused: Boolean) {
        // Opaque mode overrides an unpause request.
        glass.paused = paused || opaqueVeil
    }

    /**
     * In opaque mode, the theme surface colour is re-read on every call, and a change forces a
     * rebuild so the surface follows the theme.
     */
    private fun ensureMaterial(w: Int, h: Int) {
        if (opaqueVeil) {
            val surface = RosePalette.capsuleSurface(context)
            if (surface != frostVeilColor) {
                veilColor = surface
                materialW = 0
            }
        }
        if (w == materialW && h == materialH && bodyFill != null) return
        materialW = w
        materialH = h
        if (w <= 0 || h <= 0) return
        val cx = w / 2f;
        val cy = h / 2f
        val r = kotlin.math.hypot((w / 2f).toDouble(), (h / 2f).toDouble()).toFloat()

        val radius = cornerRadius()

        val d = resources.displayMetrics.density
        val alphaF = frostAlpha
        val veil = frostVeil
        // Veil alpha is 255 in opaque mode, or else veil*255; for example, 0.5 gives 127, so white
        // becomes 0x7FFFFFFF.
        if (veil > 0f || opaqueVeil) {
            val base = when {
                frostVeilColor != VEIL_COLOR_UNSET -> frostVeilColor
                grayFrost -> 0xC6CBD3
                else -> 0xFFFFFF
            }
            val veilAlpha = (if (opaqueVeil) 255 else (veil * 255f).toInt()) shl 24
            veilPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = base or veilAlpha }
        }

        // The radial body fill reaches from the centre to the corners (radius = half the
        // diagonal), growing more opaque towards the edges.
        bodyFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                cx, cy, r,
                scaledStops(if (grayFrost) intArrayOf(0x4DB9BFC8, 0x7ABEC4CC, 0xA6C7CCD3.toInt(), 0xCCC9CDD4.toInt()) else intArrayOf(0x30FFFFFF, 0x59FFFFFF, 0x85FFFFFF.toInt(), 0xBDFFFFFF.toInt()), alphaF),
                floatArrayOf(0f, 0.45f, 0.82f, 1f), Shader.TileMode.CLAMP
            )
        }
        bodyGloss = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, 0f, h.toFloat(), scaledStops(
                    intArrayOf(0x59FFFFFF, 0x1EFFFFFF, 0x00000000),
                    alphaF,
                ),
                floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP
            )
        }
        // The glare centre sits up and to the left of the middle: 0.36 of the half-width left and
        // 0.55 of the half-height up, with a radius of 0.55 of the half-width.
        glarePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                cx - w / 2f * 0.36f,
                cy - h / 2f * 0.55f,
                w / 2f * 0.55f,
                scaledStops(
                    intArrayOf(
                        0xD9FFFFFF.toInt(),
                        0x40FFFFFF, 0x00000000
                    ), alphaF
                ),
                floatArrayOf(0f, 0.42f, 1f), Shader.TileMode.CLAMP
            )
        }
        rimPaint.color = 0x24AAB2C4
        rimPaint.strokeWidth = 0.9f * d
        if (borderColor != 0) {
            rimPaint.color = borderColor
            rimPaint.strokeWidth = (borderWidthDp * d)
        }


        // A sweep gradient starts at the right-hand side and runs clockwise. The bright band spans
        // about 144° to 295°, peaking near 245°, which puts the highlight along the left and
        // upper-left of the rim.
        edgeHiPaint.shader = SweepGradient(
            cx, cy, intArrayOf(
                   0x00FFFFFF, 0x00FFFFFF,
                0x8CFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0x8CFFFFFF.toInt(),
                0x00FFFFFF
            ),
            floatArrayOf(0f, 0.40f, 0.55f, 0.68f, 0.82f, 1f)
        )
        edgeHiPaint.strokeWidth = 2.0f * d

        rectF.set(0f, 0f, w.toFloat(), h.toFloat())
        bodyPath.reset()
        bodyPath.addRoundRect(rectF, radius, radius, Path.Direction.CW)
        shadowPaint.color = 0
        shadowPaint.strokeWidth = 1.2f * d
    }

    private fun cornerRadius(): Float {
        val d = resources.displayMetrics.density
        // Dp values are capped at half the height; for example, 20dp at density 2 gives 40px, and
        // a 48px-high view caps it at 24.
        return if (cornerRadiusDp >= 0f) (cornerRadiusDp * d).coerceAtMost(height / 2f) else height / 2f
    }

    var liveBackdrop: Boolean = false
        private set
    private var liveBackdropSource: View? = null
    private val visibleRect = Rect()
    private val loc = IntArray(2)
    private val srcLoc = IntArray(2)

    fun enableLiveBackdrop(
        source: View?, @Suppress("UNUSED_PARAMETER") blurRadiusDp: Float = 10f
    ) {
        // Live mode needs a source and API 31 or higher; otherwise it turns off. GlassEngine is
        // paused while it is on, because the backdrop is drawn directly.
        val on = source != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        liveBackdrop = on
        liveBackdropSource = if (on) source else null
        glass.paused = on
        invalidate()
    }

    fun disableLiveBackdrop() {
        // Does nothing when already off.
        if (!liveBackdrop && liveBackdropSource == null && glass.paused) return
        liveBackdrop = false
        liveBackdropSource = null
        glass.paused = true
        invalidate()
    }

    private fun drawLiveBackdrop(canvas: Canvas) {
        val src = liveBackdropSource ?: return
        if (!canvas.isHardwareAccelerated) return
        // Skips capsules that are fully off-screen.
        if (!getGlobalVisibleRect(visibleRect) || visibleRect.isEmpty) return

        getLocationInWindow(loc)
        src.getLocationInWindow(srcLoc)
        // The offset aligns the source under the capsule; for example, a capsule at (100,300) over
        // a source at (0,0) translates by (-100,-300).
        val dx = loc[0] - srcLoc[0]
        val dy = loc[1] - srcLoc[1]

        canvas.save()
        // The flag makes this capsule's own draw return early if the source contains it, so
        // capturing does not recurse into itself.
        GlassEngine.capturing = true
        try {
            canvas.translate(-dx.toFloat(), -dy.toFloat())
            src.draw(canvas)
        } finally {
            GlassEngine.capturing = false
        }
        canvas.restore()
    }

    override fun draw(canvas: Canvas) {
        // Returns at once during a capture (see drawLiveBackdrop).
        if (GlassEngine.capturing) return
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return
        ensureMaterial(w, h)
        if (opaqueVeil) {
            drawOpaqueMaterial(canvas, w, h)
            return
        }
        val fill = bodyFill ?: return
        val gloss = bodyGloss ?: return
        val glare = glarePaint ?: return

        val radius = cornerRadius()
        val d = resources.displayMetrics.density

        val live = liveBackdrop && liveBackdropSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canvas.isHardwareAccelerated

        if (showShadow) drawShadow(canvas, w, h, radius, d)

        canvas.save()
        canvas.clipPath(bodyPath)

        // Exactly one backdrop is chosen: the live source, then flat frost, then the edge lens.
        if (!opaqueVeil) {
            if (live) {
                drawLiveBackdrop(canvas)
            } else if (flatFrost) {
                glass.render(canvas)
            } else {
                glass.renderEdgeLens(canvas, edgeMagnify, edgeBandDp)
            }
        }

        // The gradient layers are skipped in flat mode, leaving only the backdrop and any veil.
        if (!flatFrost) {
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), fill)
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), gloss)
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), glare)
        }

        val v = veilPaint
        if (v != null) canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), v)
        canvas.restore()

        syncMatteText()
        // dispatchDraw is called directly, so children land above the clipped material but below
        // the rim.
        super.dispatchDraw(canvas)

        // The rim is inset by half its stroke so the stroke stays inside the bounds. rectF is
        // inset and then restored because ensureMaterial does not reset it on cached draws.
        val inset = rimPaint.strokeWidth * 0.5f
        rectF.inset(inset, inset)
        canvas.drawRoundRect(rectF, radius, radius, rimPaint)
        if (edgeArcHighlight) canvas.drawRoundRect(rectF, radius, radius, edgeHiPaint)
        rectF.inset(-inset, -inset)
    }

    private fun drawShadow(canvas: Canvas, w: Int, h: Int, radius: Float, d: Float) {
        canvas.save()
        canvas.translate(0f, 1.6f * d)
        val inset = 0.4f * d
        // Draws three stroked rings shifted 1.6dp down, each wider and fainter: alpha 0x22 (34),
        // then 34*5/9 = 18, then 18*5/9 = 10.
        var a = 0x22
        repeat(3) { i ->
            shadowPaint.color = (a shl 24)
            shadowPaint.strokeWidth = (1.2f + i * 0.5f) * d
            val rr = radius + inset + i * d * 0.8f
            shadowRect.set(inset + i * d * 0.6f, inset, w - inset - i * d * 0.6f, h - inset)
            canvas.drawRoundRect(shadowRect, rr, rr, shadowPaint); a = a * 5 / 9
        }
        canvas.restore()
    }

    private fun drawOpaqueMaterial(canvas: Canvas, w: Int, h: Int) {
        val nativeClipped = DrawerOutline.nativeClip(this, canvas)
        val radius = cornerRadius()
        // ensureMaterial always builds veilPaint in opaque mode, and draw calls it before this
        // method.
        val v = veilPaint!!
        v.isAntiAlias = true
        rimPaint.isAntiAlias = true
        rectF.set(0f, 0f, w.toFloat(), h.toFloat())

        val morph = morphClip
        // When DrawerOutline reports that it clipped natively, the morph rect and the path clip
        // are both skipped.
        if (morph != null && !nativeClipped) {
            rectF.set(morph)
            bodyPath.rewind()
            bodyPath.addRoundRect(rectF, radius, radius, Path.Direction.CW)
        }

        canvas.drawRoundRect(rectF, radius, radius, v)
        CardLight.drawNative(this, canvas, rectF, radius)

        val saveCount = canvas.save()
        if (!nativeClipped) canvas.clipPath(bodyPath)
        syncMatteText()
        super.dispatchDraw(canvas)
        canvas.restoreToCount(saveCount)

        val inset = rimPaint.strokeWidth * 0.5f
        rectF.inset(inset, inset)
        // The rim radius shrinks by the inset so the rim stays concentric with the fill, and it is
        // floored at zero.
        val rimRadius = (radius - inset).coerceAtLeast(0f)
        canvas.drawRoundRect(rectF, rimRadius, rimRadius, rimPaint)
        // rectF is reset to the full bounds for the next draw.
        rectF.set(0f, 0f, w.toFloat(), h.toFloat())
    }

    private fun syncMatteText() {
        if (!opaqueVeil) return
        val want = JJGlassToolbar.matteTextColor(context)
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            // Only direct TextView children are touched, and only when their colour differs, which
            // avoids a redundant setTextColor on every frame.
            if (c is TextView && c.currentTextColor != want) c.setTextColor(want)
        }
    }
}
