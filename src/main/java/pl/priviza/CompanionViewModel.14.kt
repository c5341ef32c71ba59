package pl.priviza

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.MemoryKind

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val memory = EncryptedMemoryRepository(application)

    private val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable

    private var lastApprovedMemoryId: String? = null

    fun refreshMemories() {
        viewModelScope.launch {
            try {
                val items = memory.list()
                mutable.update { it.copy(memories = items) }
            } catch (e: Exception) {
                mutable.update {
                    it.copy(statusMessage = "Nie można odczytać pamięci. Nie usunięto danych.")
                }
            }
        }
    }

    // Confirmation goes through the same command path as a typed or spoken reply.
    fun confirmMemory() {
        sendText("tak zapisz")
    }

    fun rejectMemory() {
        clearPendingMemory()
        mutable.update {
            it.copy(statusMessage = "Propozycja zapisu odrzucona")
        }
    }

    fun saveMemoryEntry(
        id: String?,
        text: String,
        kind: MemoryKind,
        date: String?,
        privateEntry: Boolean,
    ) {
        // With memory disabled the call is ignored, and nothing is interrupted or cleared.
        if (!ui.value.memoryEnabled) {
            return
        }

        interrupt()
        clearPendingMemory()
        clearConversationContext()
        // Null when id is null or the entry is not in the list currently shown.
        val existing = ui.value.memories.firstOrNull { item -> item.id == id }
        // UNDISPATCHED runs the save on the caller's thread up to its first suspension, right
        // after the context is cleared.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            saveMemoryEntryWork(id, text, existing, privateEntry, kind, date, this@CompanionViewModel)
        }
    }

    fun deleteMemory(id: String) {
        interrupt()
        clearPendingMemory()
        clearConversationContext()
        mutable.update {
            // The list is emptied before deletion starts, so the removed entry never shows while
            // the delete is running. If it fails, the list stays empty until a refresh.
            it.copy(memories = emptyList())
        }
        viewModelScope.launch {
            try {
                memory.delete(id)
                // Only a matching approval is forgotten; an approval for a different entry is
                // kept.
                if (lastApprovedMemoryId == id) {
                    lastApprovedMemoryId = null
                }

                val afterDelete = memory.list()
                mutable.update {
                    it.copy(
                        memories = afterDelete,
                        statusMessage = "Wspomnienie usunięte; kontekst rozmowy wyczyszczony",
                    )
                }
            } catch (e: Exception) {
                mutable.update {
                    it.copy(
                        statusMessage = "Nie udało się zakończyć usuwania wspomnienia. Odśwież panel.",
                    )
                }
            }
        }
    }

    // Clearing is handled as a command so it follows the usual confirmation flow.
    fun clearMemories() {
        sendText("usuń wszystkie wspomnienia")
    }

    fun exportMemories(uri: Uri) {
        viewModelScope.launch {
            try {
                val json = memory.export()
                // The file write runs on the IO dispatcher. The export text is plain JSON, not
                // encrypted.
                withContext(Dispatchers.IO) {
                    writeMemoryExport(uri, json)
                }
                mutable.update {
                    it.copy(
                        statusMessage = "Pamięć wyeksportowana. Plik JSON zawiera prywatne treści bez szyfrowania.",
                    )
                }
            } catch (e: Exception) {
                mutable.update {
                    it.copy(statusMessage = "Nie udało się wyeksportować pamięci")
                }
            }
        }
    }

}
