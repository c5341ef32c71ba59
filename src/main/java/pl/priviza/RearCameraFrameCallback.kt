package pl.priviza

import android.graphics.Bitmap

/**
 * Each rear camera frame reaches cameraFrame unchanged, with no source tag.
 */
class RearCameraFrameCallback(private val viewModel: CompanionViewModel) : (Bitmap) -> Unit {
    override fun invoke(p1: Bitmap) = viewModel.cameraFrame(p1)
}
