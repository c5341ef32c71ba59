package pl.priviza

/**
 * Both Long values go to modelProgress in the order received.
 */
class ModelProgressCallback(private val viewModel: CompanionViewModel) : (Long, Long) -> Unit {
    override fun invoke(p1: Long, p2: Long) = viewModel.modelProgress(p1, p2)
}
