package pl.priviza

/**
 * Every rear camera failure goes to the shared cameraError handler.
 */
class RearCameraErrorCallback(private val viewModel: CompanionViewModel) : () -> Unit {
    override fun invoke() = viewModel.cameraError()
}
