package pl.priviza

import android.graphics.Bitmap

/**
 * USB frames use the same cameraFrame as other cameras.
 */
class UsbCameraFrameCallback(private val viewModel: CompanionViewModel) : (Bitmap) -> Unit {
    override fun invoke(p1: Bitmap) = viewModel.cameraFrame(p1)
}
