package com.welmevio.welmevio_sdr

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import kotlin.math.pow
import kotlin.math.roundToInt

object WefaxSynopticColorizer {

    /**
     * Converts a raw barometric pressure value (in hPa) to standard synoptic color
     */
    fun pressureToColor(hpa: Float): Int {
        // Readings outside 975..1040 hPa saturate to the colours at the ends of the scale.
        val p = hpa.coerceIn(975f, 1040f)
        return when {
            p < 990f -> interpolateColor(0xFF5E17EB.toInt(), 0xFF1976D2.toInt(), (p - 975f) / 15f)
            p < 1002f -> interpolateColor(0xFF1976D2.toInt(), 0xFF00E5FF.toInt(), (p - 990f) / 12f)
            p < 1012f -> interpolateColor(0xFF00E5FF.toInt(), 0xFF4CAF50.toInt(), (p - 1002f) / 10f)
            // Each band maps its own span onto t in 0..1. For example, 1015 hPa gives (1015 -
            // 1012) / 6 = 0.5, halfway from green to yellow.
            p < 1018f -> interpolateColor(0xFF4CAF50.toInt(), 0xFFFFEB3B.toInt(), (p - 1012f) / 6f)
            p < 1026f -> interpolateColor(0xFFFFEB3B.toInt(), 0xFFFF6D00.toInt(), (p - 1018f) / 8f)
            else -> interpolateColor(0xFFFF6D00.toInt(), 0xFFD50000.toInt(), (p - 1026f) / 14f)
        }
    }

    private fun interpolateColor(c1: Int, c2: Int, t: Float): Int {
        // Clamping keeps the channel mix within the two endpoint colours even if t falls outside
        // 0..1.
        val frac = t.coerceIn(0f, 1f)
        val a = (Color.alpha(c1) * (1 - frac) + Color.alpha(c2) * frac).toInt()
        val r = (Color.red(c1) * (1 - frac) + Color.red(c2) * frac).toInt()
        val g = (Color.green(c1) * (1 - frac) + Color.green(c2) * frac).toInt()
        val b = (Color.blue(c1) * (1 - frac) + Color.blue(c2) * frac).toInt()
        return Color.argb(a, r, g, b)
    }

    /**
     * Generate a set of default Atlantic anchor points.
     * Coordinates are normalized percentages (x/width, y/height) of the image.
     */
    fun getDefaultAtlanticAnchors(): List<PressureAnchor> {
        return listOf(
            // 1. Deep Low Pressure System
            PressureAnchor(xRatio = 0.48f, yRatio = 0.42f, pressureHpa = 985),
            
            // 2. Lower Low Pressure System
            PressureAnchor(xRatio = 0.45f, yRatio = 0.72f, pressureHpa = 996),
            
            // 3. North Atlantic / Azores High
            PressureAnchor(xRatio = 0.12f, yRatio = 0.48f, pressureHpa = 1035),
            
            // 4. Fair Weather Ridge
            PressureAnchor(xRatio = 0.85f, yRatio = 0.15f, pressureHpa = 1025),
            
            // 5. Subtropical Atlantic Ridge
            PressureAnchor(xRatio = 0.88f, yRatio = 0.88f, pressureHpa = 1028),
            
            // 6. NW Atlantic High
            PressureAnchor(xRatio = 0.18f, yRatio = 0.12f, pressureHpa = 1025)
        )
    }

    /**
     * Core Algorithm: Interpolates a smooth pressure gradient grid across the image coordinates,
     * converts it to color, and multiplies it with the original fax image to preserve coastlines,
     * isobars, and text.
     */
    fun colorizeWeatherChart(sourceBitmap: Bitmap, anchors: List<PressureAnchor> = getDefaultAtlanticAnchors()): Bitmap {
        val w = sourceBitmap.width
        val h = sourceBitmap.height

        // Scale down processing for performance (e.g. 25% of size)
        val scale = 0.25f
        // The grid is a quarter of the image size but never below 64 cells per side. For example,
        // 800 px gives 200 and 120 px gives 64.
        val gw = (w * scale).roundToInt().coerceAtLeast(64)
        val gh = (h * scale).roundToInt().coerceAtLeast(64)

        val heatPixels = IntArray(gw * gh)
        
        // Convert normalized ratios to actual pixel coords on the low-res grid
        val anchorCoords = anchors.map { anchor ->
            Triple(anchor.xRatio * gw, anchor.yRatio * gh, anchor.pressureHpa.toFloat())
        }

        // 1. Calculate interpolated pressure for every pixel in the low-res grid
        for (gy in 0 until gh) {
            for (gx in 0 until gw) {
                var weightSum = 0.0
                var pressSum = 0.0

                for (anc in anchorCoords) {
                    val dx = gx - anc.first
                    val dy = gy - anc.second
                    val distSq = dx * dx + dy * dy
                    
                    // Inverse distance weighting with a minimum radius offset to prevent infinite singularities
                    // The offset ensures the gradients are smooth and wide
                    val weight = 1.0 / (distSq + 120.0).pow(1.2)
                    weightSum += weight
                    pressSum += anc.third * weight
                }

                // Anchors must be non-empty. With none, weightSum stays zero and this divides 0 by
                // 0.
                val interpolatedPressure = (pressSum / weightSum).toFloat()
                heatPixels[gy * gw + gx] = pressureToColor(interpolatedPressure)
            }
        }

        // 2. Create heatmap bitmap, and scale to source dimensions using bilinear filtering
        val heatBitmapLowRes = Bitmap.createBitmap(gw, gh, Bitmap.Config.ARGB_8888)
        heatBitmapLowRes.setPixels(heatPixels, 0, gw, 0, 0, gw, gh)
        // Bilinear upscaling blends neighbouring grid cells, so the coarse grid does not show as
        // blocks.
        val heatBitmap = Bitmap.createScaledBitmap(heatBitmapLowRes, w, h, true)

        // 3. Multiply / Composite the heatmap over the original Fax grayscale chart
        val resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val srcPixels = IntArray(w)
        val heatRowPixels = IntArray(w)
        val outRowPixels = IntArray(w)

        for (y in 0 until h) {
            // Working one row at a time keeps each buffer at width size instead of a full w*h
            // copy.
            sourceBitmap.getPixels(srcPixels, 0, w, 0, y, w, 1)
            heatBitmap.getPixels(heatRowPixels, 0, w, 0, y, w, 1)

            for (x in 0 until w) {
                val origPixel = srcPixels[x]
                // Extract brightness (Luminance) of the original Fax chart. 
                // Fax isobars are usually black (low luminance). We want to preserve them!
                val lum = ((Color.red(origPixel) * 299 + Color.green(origPixel) * 587 + Color.blue(origPixel) * 114) / 1000).coerceIn(0, 255) / 255.0f
                
                val hCol = heatRowPixels[x]
                val hr = Color.red(hCol)
                val hg = Color.green(hCol)
                val hb = Color.blue(hCol)

                // Multiply mode: Output = Color * Luminance
                // In fax charts, white background has luminance = 1.0, so pixel color = heat color (smooth gradients!)
                // Dark isobaric lines have a luminance near 0.0, so they darken and preserve the isobaric contours.
                val outR = (hr * lum).toInt().coerceIn(0, 255)
                val outG = (hg * lum).toInt().coerceIn(0, 255)
                val outB = (hb * lum).toInt().coerceIn(0, 255)
                
                // Source alpha is discarded, so every output pixel is opaque.
                outRowPixels[x] = Color.rgb(outR, outG, outB)
            }
            resultBitmap.setPixels(outRowPixels, 0, w, 0, y, w, 1)
        }

        return resultBitmap
    }

    /**
     * Helper to rotate the bitmap clockwise or counter-clockwise
     */
    fun rotateBitmap(source: Bitmap, angleDegrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angleDegrees)
        // For angles that are not a multiple of 90, the result is larger than the source so the
        // rotated corners fit.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
}
