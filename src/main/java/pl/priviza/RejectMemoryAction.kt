package pl.priviza

/**
 * Same shape as ConfirmMemoryAction; invoking it calls rejectMemory on vm.
 */
private class RejectMemoryAction(
    private val vm: CompanionViewModel,
) {
    operator fun invoke() {
        vm.rejectMemory()
    }
}
