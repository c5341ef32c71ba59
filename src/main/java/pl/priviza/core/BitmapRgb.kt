/*
 * Shrinks a bitmap so its longer edge is at most 320 pixels, then packs it as RGB bytes, three per
 * pixel, dropping alpha.
 */
package pl.priviza.core

import android.graphics.Bitmap

import kotlin.math.roundToInt

object BitmapRgb {
    private const val MAX_EDGE = 320

    fun copy(frame: Bitmap): RgbImage {
        // Scale is capped at 1, so no upscaling happens; 1280x720 gets 0.25, giving 320x180.
        val scale = minOf(1f, MAX_EDGE / maxOf(frame.width, frame.height).toFloat())
        val width = (frame.width * scale).roundToInt().coerceIn(1, MAX_EDGE)
        val height = (frame.height * scale).roundToInt().coerceIn(1, MAX_EDGE)
        val resized = Bitmap.createScaledBitmap(frame, width, height, true)
        val argb = IntArray(width * height)
        return try {
            resized.getPixels(argb, 0, width, 0, 0, width, height)
            val rgb = ByteArray(width * height * 3)
            for ((i, value) in argb.withIndex()) {
                rgb[i * 3] = (value ushr 16).toByte()
                rgb[i * 3 + 1] = (value ushr 8).toByte()
                rgb[i * 3 + 2] = value.toByte()
            }
            RgbImage(width, height, rgb)
        } finally {
            argb.fill(0)
            // Recycles only a newly scaled copy, never the caller's frame.
            if (resized !== frame) resized.recycle()
        }
    }
}
