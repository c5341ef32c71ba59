package pl.priviza

/**
 * Wraps the view model call so callers can invoke it as action().
 */
private class ConfirmMemoryAction(
    private val vm: CompanionViewModel,
) {
    operator fun invoke() {
        vm.confirmMemory()
    }
}
