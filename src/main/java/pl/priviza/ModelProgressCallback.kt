package pl.priviza

/**
 * Passes model download progress (done, total) unchanged to the view model.
 */
private class ModelProgressCallback(private val vm: CompanionViewModel) : (Long, Long) -> Unit {
    override fun invoke(done: Long, total: Long) = vm.modelProgress(done, total)
}
