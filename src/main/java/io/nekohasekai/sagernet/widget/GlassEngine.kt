package io.nekohasekai.sagernet.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Captures the part of the window behind [host] into a bitmap on every
 * pre-draw and paints it back, optionally through a lens-like mesh warp
 * ([Canvas.drawBitmapMesh]).
 *
 * ## Coordinate spaces
 *
 * * **snapshot-local**: pixel of the background bitmap (0..W, 0..H).
 * * **host-local**:     drawing coordinates inside the host's `onDraw`.
 */
class GlassEngine(private val host: View) : ViewTreeObserver.OnPreDrawListener {

    /** Power of the radial lens: 1 = identity, > 1 enables [renderRadialLens] in [render]. */
    var lensPower: Float = 1f

    /**
     * Power of the vertical lens used by [render]; when > 1 it takes
     * precedence over [lensPower].
     */
    var topLensPower: Float = 1f

    /** Downscale factor for the background snapshot, clamped to [0.1, 1]. <1 = faster. */
    var snapshotScale: Float = 1f
        set(value) {
            // Only a real change resets state: dropping the snapshot and setting first makes the
            // next refresh reallocate at the new size and invalidate unconditionally.
            val clamped = value.coerceIn(0.1f, 1.0f)
            if (field != clamped) {
                field = clamped
                snapshot = null
                first = true
                host.invalidate()
            }
        }

    /** When true, the snapshot is **not** refreshed on pre-draw. */
    @Volatile
    var paused: Boolean = false

    /** Mirrors the vertical lens of [renderTopLens] upside down. */
    var lensFlip: Boolean = false

    /** Band fractions of the cached edge-lens tables (see [renderEdgeLens]). */
    private var edgeBandX: Float = 0f
    private var edgeBandY: Float = 0f

    /** Magnification of the cached edge-lens tables. */
    private var edgeMag: Float = 0f

    /** Cached edge and hold lookup tables with their parameters. */
    private var edgeTableX: FloatArray = FloatArray(0)
    private var edgeTableY: FloatArray = FloatArray(0)
    private var holdBand: Float = 0f
    private var holdMag: Float = 0f
    private var holdTable: FloatArray = FloatArray(0)

    private var snapshot: Bitmap? = null
    private var source: View? = null

    /** Host-local rect covered by [snapshot]. */
    private val snapshotRect = Rect()

    private var warpVerts = FloatArray(0)
    private var pixels: IntArray = IntArray(0)
    private var lastPixels: IntArray = IntArray(0)
    private var first = true

    private val location = IntArray(2)
    private val sourceLocation = IntArray(2)

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            val root = v.rootView
            source = root
            root.viewTreeObserver.addOnPreDrawListener(this@GlassEngine)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Removes the listener from the root saved at attach, so it comes off the same
            // observer it was added to.
            source?.takeIf { it.viewTreeObserver != null }
                ?.viewTreeObserver?.removeOnPreDrawListener(this@GlassEngine)
            source = null
            snapshot = null
            first = true
        }
    }

    init {
        host.addOnAttachStateChangeListener(attachListener)
        // The attach callback does not fire for a host that is already attached, so it is run by
        // hand once here.
        if (host.isAttachedToWindow) attachListener.onViewAttachedToWindow(host)
    }

    override fun onPreDraw(): Boolean {
        if (!paused) refresh()
        // Returning true lets the frame continue; this listener only samples and never cancels
        // drawing.
        return true
    }

    /**
     * Re-captures the source view behind the host into a small bitmap and
     * invalidates the host when the sampled pixels changed since the last
     * capture.
     */
    fun refresh() {
        val w = host.width
        val h = host.height
        val src = source
        if (src == null) return
        // No capture while the host is empty, hidden or fully transparent; the previous snapshot
        // stays.
        if (w <= 0 || h <= 0 || host.visibility != View.VISIBLE || host.alpha <= 0f) return

        // Crop the host's rect to the bounds of the source view.
        host.getLocationInWindow(location)
        src.getLocationInWindow(sourceLocation)
        // Host offset inside the source, clamped to the source's bounds; e.g. xRel = -20, w = 100,
        // source 1080 wide gives cropL 0, cropR 80.
        val xRel = location[0] - sourceLocation[0]
        val yRel = location[1] - sourceLocation[1]
        val cropL = xRel.coerceIn(0, src.width)
        val cropT = yRel.coerceIn(0, src.height)
        val cropR = (xRel + w).coerceIn(0, src.width)
        val cropB = (yRel + h).coerceIn(0, src.height)
        // The host lies wholly outside the source, so there is nothing to sample.
        if (cropR <= cropL || cropB <= cropT) return
        val snapW = cropR - cropL
        val snapH = cropB - cropT

        var sw = (snapW * snapshotScale).roundToInt().coerceAtLeast(1)
        var sh = (snapH * snapshotScale).roundToInt().coerceAtLeast(1)
        // Long product avoids Int overflow. Both sides shrink by the same factor to keep aspect:
        // 1080x600 = 648000 px gives shrink ≈ 2.151, so 502x279 ≈ 140k px, which may land slightly
        // over the cap after rounding.
        if (sw.toLong() * sh > MAX_SNAPSHOT_PIXELS) {
            val shrink = sqrt((sw.toDouble() * sh) / MAX_SNAPSHOT_PIXELS)
            sw = (sw / shrink).roundToInt().coerceAtLeast(1)
            sh = (sh / shrink).roundToInt().coerceAtLeast(1)
        }
        // The effective scale after the cap; min keeps rounding in sw from exceeding
        // snapshotScale.
        val scale = min(snapshotScale, sw.toFloat() / snapW)

        var bmp = snapshot
        // The pixel buffers are sized with the bitmap, so all three are replaced together, and
        // first forces the new contents to count as changed.
        if (bmp == null || bmp.width != sw || bmp.height != sh) {
            bmp = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888)
            snapshot = bmp
            pixels = IntArray(sw * sh)
            lastPixels = IntArray(sw * sh)
            first = true
        }

        // Draw the source through a translate + scale that places the
        // (cropL, cropT) corner of the source at the bitmap's (0, 0).
        capturing = true
        try {
            val c = Canvas(bmp)
            // Translate before scale maps a source point x to (x - cropL) * scale, so cropL lands
            // on bitmap column 0.
            c.translate(-cropL * scale, -cropT * scale)
            c.scale(scale, scale)
            src.draw(c)
        } finally {
            capturing = false
        }

        bmp.getPixels(pixels, 0, sw, 0, 0, sw, sh)
        var changed = first
        if (!changed) {
            // Only every CHANGE_DETECT_STEP-th pixel is compared, so a change confined to skipped
            // pixels does not invalidate the host.
            var i = 0
            while (i < pixels.size) {
                if (pixels[i] != lastPixels[i]) {
                    changed = true
                    break
                }
                i += CHANGE_DETECT_STEP
            }
        }
        if (changed) {
            // Full copy, so the next comparison is against exactly what was last accepted.
            System.arraycopy(pixels, 0, lastPixels, 0, pixels.size)
            first = false
            // Where the snapshot lands, relative to the host's local origin.
            snapshotRect.set(
                cropL - xRel, cropT - yRel,
                cropR - xRel, cropB - yRel,
            )
            host.invalidate()
        }
    }

    /**
     * Called from the host's [View.onDraw] to paint the background snapshot:
     * through the vertical lens when `topLensPower > 1`, else through the
     * radial lens when `lensPower > 1`, else unwarped.
     */
    fun render(canvas: Canvas) {
        val bmp = snapshot ?: return
        // Nothing is drawn until a capture has been accepted.
        if (snapshotRect.isEmpty) return
        when {
            // Powers within 0.001 of 1 are treated as identity.
            topLensPower > 1.001f -> renderTopLens(canvas, bmp)
            lensPower > 1.001f -> renderRadialLens(canvas, bmp)
            else -> canvas.drawBitmap(bmp, null, snapshotRect, RENDER_PAINT)
        }
    }

    /** Lazily grows the shared warp-vertex buffer to hold [need] floats. */
    private fun ensureVerts(need: Int) {
        // Grows only, and is shared by every lens; each mesh draw reads just its own vertex count
        // from offset 0.
        if (warpVerts.size < need) warpVerts = FloatArray(need)
    }

    /**
     * Radial lens around the host's centre: a grid point at normalized radius
     * r is drawn at radius r^(1/[lensPower]).
     */
    private fun renderRadialLens(canvas: Canvas, bmp: Bitmap) {
        val w = host.width
        val h = host.height
        if (w <= 0 || h <= 0) return
        val cx = w / 2f
        val cy = h / 2f
        val radius = min(w, h) / 2f
        if (radius < 1f) return

        val grid = 40
        ensureVerts(2 * (grid + 1) * (grid + 1))

        val power = (1f / lensPower)
        val step = 1f / grid
        var idx = 0
        var gy = 0
        while (gy <= grid) {
            val uy = gy * step * 2f - 1f
            var gx = 0
            while (gx <= grid) {
                val ux = gx * step * 2f - 1f
                val au = sqrt(ux * ux + uy * uy)
                // radial * u equals |u|^power in the direction of u; e.g. lensPower 2, r 0.25 is
                // drawn at 0.5. The centre is special-cased because 0 raised to a negative power
                // is infinite.
                val radial = if (au > 0f) au.pow(power - 1f) else 0f
                warpVerts[idx++] = cx + radial * ux * radius
                warpVerts[idx++] = cy + radial * uy * radius
                gx++
            }
            gy++
        }

        canvas.drawBitmapMesh(bmp, grid, grid, warpVerts, 0, null, 0, RENDER_PAINT)
    }

    /**
     * Profile q(y) over one half axis: 1/M before the band, a smoothstep up to
     * [peak] between [yRise0] and [yPeak], then a smoothstep from [peak] to 1
     * at the rim.
     */
    private fun edgeQAt(yRise0: Float, M: Float, yPeak: Float, y: Float, peak: Float): Float {
        return when {
            // q acts as a density: its inverse running integral maps bitmap position to drawn
            // position, so q = 1/M before the band stretches the centre by M.
            y < yRise0 -> 1f / M
            y < yPeak -> {
                val t = ((y - yRise0) / (yPeak - yRise0)).coerceIn(0f, 1f)
                // Smoothstep 3t² − 2t³ has zero slope at both ends, so q has no kinks.
                val s = t * t * (3f - 2f * t)
                (1f / M) + (peak - 1f / M) * s
            }
            else -> {
                val t = ((y - yPeak) / (1f - yPeak)).coerceIn(0f, 1f)
                val s = t * t * (3f - 2f * t)
                (1f - peak) * s + peak
            }
        }
    }

    /** Trapezoid area ≈ ∫q over [0,1]; used to bisection-solve the peak for area = 1. */
    private fun edgeArea(N: Int, yRise0: Float, M: Float, yPeak: Float, peak: Float): Float {
        var a = 0f
        for (i in 1..N) {
            val y0 = (i - 1).toFloat() / N
            val y1 = i.toFloat() / N
            a += (edgeQAt(yRise0, M, yPeak, y0, peak) + edgeQAt(yRise0, M, yPeak, y1, peak)) * 0.5f / N
        }
        return a
    }

    /**
     * Builds a 1025-entry lookup table for one half axis [0,1] with a band of
     * [bandFraction] at the rim: the inverse of the running integral of
     * [edgeQAt], with the peak solved so that the integral over the half axis
     * is 1.
     */
    private fun edgeProfile(magnify: Float, bandFraction: Float): FloatArray {
        val M = magnify.coerceAtLeast(1.01f)
        val band = bandFraction.coerceIn(0.008f, 0.5f)
        val yRise0 = 1f - band
        // The peak of q sits 55% of the way into the band.
        val yPeak = 0.55f * band + yRise0
        val N = 1024

        // A larger peak only raises q inside the band, so the area grows with peak and bisection
        // converges; 48 halvings of [1/M, 64] is well below float precision.
        var lo = 1f / M
        var hi = 64f
        repeat(48) {
            val mid = (lo + hi) / 2f
            if (edgeArea(N, yRise0, M, yPeak, mid) < 1f) lo = mid else hi = mid
        }
        val peak = (lo + hi) / 2f

        // Running integral of q.
        val p = FloatArray(N + 1)
        for (i in 1..N) {
            val a = (i - 1).toFloat() / N
            val b = i.toFloat() / N
            p[i] = p[i - 1] + (edgeQAt(yRise0, M, yPeak, a, peak) + edgeQAt(yRise0, M, yPeak, b, peak)) * 0.5f / N
        }

        // Invert the integral by a linear scan with interpolation.
        val inv = FloatArray(1025)
        var pi = 0
        for (ti in 0 until 1025) {
            val target = ti / 1024f
            // p is increasing because q > 0, so pi only moves forward and the scan stays linear.
            while (pi < N - 1 && p[pi + 1] < target) pi++
            val denom = p[pi + 1] - p[pi]
            val frac = if (denom > 1e-6f) (target - p[pi]) / denom else 0f
            // Because the area is 1, inv[1024] ≈ 1, so the rim stays at the rim; inside, inv(t) ≈
            // M·t.
            inv[ti] = ((pi + frac) / N).coerceIn(0f, 1f)
        }
        return inv
    }

    private fun edgeMap(tbl: FloatArray, t: Float): Float {
        val i = (1024f * t).toInt().coerceIn(0, 1023)
        return tbl[i]
    }

    /** Smoothstep magnification from 1 at w = 0 to [M] at w = 1. */
    private fun holdMagOfW(M: Float, w: Float): Float {
        val c = w.coerceIn(0f, 1f)
        val s = c * c * (3f - 2f * c)
        return (M - 1f) * s + 1f
    }

    /**
     * Builds a 1025-entry table of destination fractions: linear with slope
     * [magnify] up to the band of [bandFraction], then following the inverse
     * integral of 1/[holdMagOfW] inside the band.
     */
    private fun buildHoldTable(magnify: Float, bandFraction: Float): FloatArray {
        val M = magnify.coerceAtLeast(1.01f)
        val band = bandFraction.coerceIn(0.005f, 0.5f)

        // g[j] = ∫ 1/mag(w) dw over [0, j/gw], trapezoid rule.
        val gw = 4096
        val g = FloatArray(gw + 1)
        var j = 1
        while (j <= gw) {
            val w0 = (j - 1).toFloat() / gw
            val w1 = j.toFloat() / gw
            g[j] = g[j - 1] + (1f / holdMagOfW(M, w0) + 1f / holdMagOfW(M, w1)) * 0.5f / gw
            j++
        }
        // G is between 1/M and 1. At S = Vconst both branches give 1 − band, and their slopes
        // agree at M.
        val G = g[gw]
        val Vconst = 1f - band * G

        // Inverse of g by binary search and interpolation.
        fun holdWOf(q: Float): Float {
            val t = q.coerceIn(0f, G)
            // Beyond the table's end w saturates at 1.
            if (t >= G) return 1f
            var lo = 0
            var hi = gw
            while (lo < hi) {
                // Upper-mid search finds the largest lo with g[lo] ≤ t; t < G keeps lo + 1 in
                // range.
                val mid = (lo + hi + 1) ushr 1
                if (g[mid] <= t) lo = mid else hi = mid - 1
            }
            val den = g[lo + 1] - g[lo]
            val fr = if (den > 1e-6f) (t - g[lo]) / den else 0f
            return (lo + fr) / gw
        }

        val LUT = 1024
        val table = FloatArray(LUT + 1)
        var i = 0
        while (i <= LUT) {
            val S = i.toFloat() / LUT
            table[i] = if (S <= Vconst) {
                1f - band + (S - Vconst) * M
            } else {
                // Inside the band the slope falls from M at its inner edge to 1 at S = 1, where
                // the destination is exactly 1.
                1f - holdWOf((1f - S) / band) * band
            }
            i++
        }
        return table
    }

    /**
     * Edge lens on all four sides: a band of [edgeDp] at each edge shaped by
     * [edgeProfile] with [magnify], applied separably on both axes.
     */
    fun renderEdgeLens(canvas: Canvas, magnify: Float, edgeDp: Float) {
        val bmp = snapshot ?: return
        if (snapshotRect.isEmpty) return
        val w = host.width
        val h = host.height
        if (w <= 0 || h <= 0) return
        val hw = w / 2f
        val hh = h / 2f
        if (hw < 1f || hh < 1f) return
        val density = host.resources.displayMetrics.density
        val edgePx = (edgeDp * density).coerceAtLeast(1f)
        val bandX = (edgePx / hw).coerceIn(0.008f, 0.5f)
        val bandY = (edgePx / hh).coerceIn(0.008f, 0.5f)
        // Tables are rebuilt only when their parameters change; a new magnify rebuilds both axes
        // in this same call.
        val magChanged = edgeMag != magnify
        if (magChanged || edgeBandX != bandX) {
            edgeMag = magnify; edgeBandX = bandX; edgeTableX = edgeProfile(magnify, bandX)
        }
        if (magChanged || edgeBandY != bandY) {
            edgeMag = magnify; edgeBandY = bandY; edgeTableY = edgeProfile(magnify, bandY)
        }
        val tx = edgeTableX
        val ty = edgeTableY
        if (tx.isEmpty() || ty.isEmpty()) return

        val grid = 72
        ensureVerts(2 * (grid + 1) * (grid + 1))
        val cell = 1f / grid
        var idx = 0
        var gy = 0
        while (gy <= grid) {
            val targetUy = (gy * cell) * 2f - 1f
            // The table covers one half axis, so it is read with |u| and the sign is restored for
            // the other side.
            val sourceUy = edgeMap(ty, kotlin.math.abs(targetUy)) * kotlin.math.sign(targetUy)
            var gx = 0
            while (gx <= grid) {
                val targetUx = (gx * cell) * 2f - 1f
                val sourceUx = edgeMap(tx, kotlin.math.abs(targetUx)) * kotlin.math.sign(targetUx)
                // The mesh spans snapshotRect, the part of the host the snapshot covers.
                warpVerts[idx++] = snapshotRect.exactCenterX() + sourceUx * snapshotRect.width() / 2f
                warpVerts[idx++] = snapshotRect.exactCenterY() + sourceUy * snapshotRect.height() / 2f
                gx++
            }
            gy++
        }
        canvas.drawBitmapMesh(bmp, grid, grid, warpVerts, 0, null, 0, RENDER_PAINT)
    }

    /**
     * Vertical lens: every row is placed at the height given by the hold
     * table built from [magnify] and a band of [edgeDp]; columns stay uniform.
     */
    fun renderTopHoldLens(canvas: Canvas, magnify: Float, edgeDp: Float) {
        val bmp = snapshot ?: return
        if (snapshotRect.isEmpty) return
        val w = host.width
        val h = host.height
        if (w <= 0 || h <= 0) return
        val density = host.resources.displayMetrics.density
        val edgePx = (edgeDp * density).coerceAtLeast(1f)
        val bandFrac = (edgePx / h).coerceIn(0.005f, 0.5f)
        if (holdMag != magnify || holdBand != bandFrac) {
            holdMag = magnify; holdBand = bandFrac; holdTable = buildHoldTable(magnify, bandFrac)
        }
        val table = holdTable
        if (table.isEmpty()) return

        val gridX = 80
        val gridY = 48
        ensureVerts(2 * (gridX + 1) * (gridY + 1))
        val cellY = 1f / gridY
        val cellX = 1f / gridX
        var idx = 0
        var gy = 0
        while (gy <= gridY) {
            val S = gy * cellY
            // The index may reach 1024, so S = 1 reads the last entry.
            val destFrac = table[(S * 1024f).toInt().coerceIn(0, 1024)]
            val dy = h * destFrac
            var gx = 0
            while (gx <= gridX) {
                warpVerts[idx++] = gx * cellX * w
                warpVerts[idx++] = dy
                gx++
            }
            gy++
        }
        canvas.drawBitmapMesh(bmp, gridX, gridY, warpVerts, 0, null, 0, RENDER_PAINT)
    }

    // Radial gradient lens: a grid point at normalized radius r is drawn at
    // radius r^falloff along its own ray, scaled to the host's half extents.
    // falloff >= 0.999 draws the snapshot through [render] instead.
    fun renderGradientLens(canvas: Canvas, falloff: Float) {
        val bmp = snapshot ?: return
        if (snapshotRect.isEmpty) return
        // An exponent this close to 1 is near identity, so the plain path is used.
        if (falloff >= 0.999f) { render(canvas); return }
        val w = host.width
        val h = host.height
        if (w <= 0 || h <= 0) return
        val cxp = w / 2f
        val cyp = h / 2f
        val rx = w / 2f
        val ry = h / 2f
        if (rx < 1f || ry < 1f) return

        val grid = 64
        ensureVerts(2 * (grid + 1) * (grid + 1))
        val cell = 1f / grid
        // An exponent below 1 pushes points outward: with 0.5, r 0.25 is drawn at 0.5. The
        // separate rx and ry make the lens elliptical.
        val exp = falloff.coerceIn(0.05f, 0.98f)
        var idx = 0
        var gy = 0
        while (gy <= grid) {
            val uy = gy * cell * 2f - 1f
            var gx = 0
            while (gx <= grid) {
                val ux = gx * cell * 2f - 1f
                val au = sqrt(ux * ux + uy * uy)
                val radial = if (au > 0f) au.pow(exp - 1f) else 0f  // mapped = radial*U, radial=|U|^(exp-1)
                warpVerts[idx++] = cxp + radial * ux * rx
                warpVerts[idx++] = cyp + radial * uy * ry
                gx++
            }
            gy++
        }
        canvas.drawBitmapMesh(bmp, grid, grid, warpVerts, 0, null, 0, RENDER_PAINT)
    }

    /**
     * Vertical lens: row fraction r is drawn at r^(1/[topLensPower]) of the
     * height (mirrored when [lensFlip] is set); columns stay uniform.
     */
    private fun renderTopLens(canvas: Canvas, bmp: Bitmap) {
        val w = host.width
        val h = host.height
        if (w <= 0 || h <= 0) return

        val cols = 72
        val rows = 20
        ensureVerts(2 * (cols + 1) * (rows + 1))

        val power = 1f / topLensPower
        var idx = 0
        var gy = 0
        while (gy <= rows) {
            // With lensFlip the curve is applied from the bottom: at power 0.5 row 0.75 is drawn
            // at 1 − 0.25^0.5 = 0.5.
            val cy = if (lensFlip) 1f - gy.toFloat() / rows.toFloat() else gy.toFloat() / rows.toFloat()
            val radial = cy.pow(power)
            val sourceFrac = if (lensFlip) 1f - radial else radial
            val dy = h * sourceFrac
            var gx = 0
            while (gx <= cols) {
                val dx = gx.toFloat() / cols.toFloat() * w
                warpVerts[idx++] = dx
                warpVerts[idx++] = dy
                gx++
            }
            gy++
        }
        canvas.drawBitmapMesh(bmp, cols, rows, warpVerts, 0, null, 0, RENDER_PAINT)
    }

    fun setRefreshIntervalMs(intervalMs: Int) { /* on PreDraw — ignored */ }

    companion object {
        /**
         * Upper bound on snapshot pixels, whatever snapshotScale is.
         */
        const val MAX_SNAPSHOT_PIXELS = 140_000
        const val CHANGE_DETECT_STEP = 12
        /**
         * Bitmap filtering smooths the snapshot when it is drawn larger than captured.
         */
        val RENDER_PAINT = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /** True while [refresh] is drawing the source view into the snapshot. */
        @Volatile
        var capturing: Boolean = false
    }
}
