// Stand-in for CameraX's ImageProxy and ImageInfo (androidx.camera isn't served here): one frame of the
// stand-in back camera; close() lets the camera hand the analyzer its next frame.
package androidx.camera.core

import android.graphics.Bitmap

class ImageInfo internal constructor(val rotationDegrees: Int)

class ImageProxy internal constructor(
    private val frame: Bitmap,
    val imageInfo: ImageInfo,
    private val closed: () -> Unit,
) : AutoCloseable {
    private var open = true

    /** A new bitmap each call: the caller owns and may recycle it. */
    fun toBitmap(): Bitmap {
        check(open) { "Klatka jest już zamknięta" }
        return frame.copy(Bitmap.Config.ARGB_8888, true)
    }

    override fun close() {
        if (open) { open = false; closed() }
    }
}
