package pl.priviza

import java.util.UUID

import kotlinx.coroutines.flow.update

import pl.priviza.core.Memory
import pl.priviza.core.MemoryKind

internal suspend fun CompanionViewModel.saveMemoryEntry(
        id: String?,
        text: String,
        existing: Memory?,
        privateEntry: Boolean,
        kind: MemoryKind,
        date: String?,
    ) {
        try {
            val targetId = id ?: UUID.randomUUID().toString()
            // Edits keep the original creation time; a blank date is stored as null.
            val value = Memory(
                id = targetId,
                text = text.trim(),
                createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                private = privateEntry,
                kind = kind,
                eventDate = date?.takeIf { it.isNotBlank() },
            )
            // A false result from replaceApproved throws through check and shows the same notice
            // as a failed save.
            if (existing == null) memory.save(value) else check(memory.replaceApproved(existing, value))
            // Pending memories are cleared only after the write succeeded.
            mutable.update { it.copy(pendingMemory = null) }
            lastApprovedMemoryId = targetId
            lastApprovedMemoryTime = System.currentTimeMillis()
            val entries = memory.list()
            mutable.update { it.copy(memories = entries, memoryStatus = "Wpis zapisany po potwierdzeniu") }
        } catch (_: Exception) {
            mutable.update { it.copy(memoryStatus = "Nie udało się zapisać wpisu. Sprawdź zgodę, treść i datę RRRR-MM-DD.") }
        }
    }
