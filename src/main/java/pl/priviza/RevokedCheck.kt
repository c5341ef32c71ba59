package pl.priviza

internal suspend fun CompanionViewModel.revokedCheck(): Boolean {
        // Each is attempted even if the other fails; true only when both succeed.
        val memoryOff = runCatching { memory.setEnabled(false) }.isSuccess
        val journalOff = runCatching { journal.setEnabled(false) }.isSuccess
        return memoryOff && journalOff
    }
