package pl.priviza

/**
 * USB camera failures share the single cameraError handler with others.
 */
class UsbCameraErrorCallback(private val viewModel: CompanionViewModel) : () -> Unit {
    override fun invoke() = viewModel.cameraError()
}
