package pl.priviza

import android.graphics.Bitmap

/**
 * Wi-Fi frames reach cameraFrame indistinguishable from other camera sources.
 */
class WifiCameraFrameCallback(private val viewModel: CompanionViewModel) : (Bitmap) -> Unit {
    override fun invoke(p1: Bitmap) = viewModel.cameraFrame(p1)
}
