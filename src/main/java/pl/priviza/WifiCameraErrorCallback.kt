package pl.priviza

/**
 * Wi-Fi camera failures share the single cameraError handler too.
 */
class WifiCameraErrorCallback(private val viewModel: CompanionViewModel) : () -> Unit {
    override fun invoke() = viewModel.cameraError()
}
