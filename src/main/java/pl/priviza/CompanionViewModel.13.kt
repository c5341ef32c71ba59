package pl.priviza

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.EngagementSession
import pl.priviza.core.MemoryProposal
import pl.priviza.core.SemanticMemory

// View model that coordinates the companion's UI state.
class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val memory = EncryptedMemoryRepository(application)
    private val semantic = SemanticMemory(application, CoroutineScope(Job() + Dispatchers.Default))
    private val memoryProposal = MemoryProposal(
        repository = memory
    )
    private val engagement = EngagementSession()
    private var lastAnswer = ""
    private var lastApprovedMemoryId: String? = null
    private var lastApprovedMemoryTime = 0L

    private val mutable = MutableStateFlow(UiState(diagnosticsText = RuntimeDiagnostics.snapshot()))
    private val ui: StateFlow<UiState> = mutable

    /** Zastępuje wybrany wpis treścią oczekującej propozycji, gdy ta zostanie potwierdzona. */
    fun replaceWithPendingMemory(id: String) {
        if (!ui.value.memoryEnabled) return
        val pending = memoryProposal.confirmCandidate(System.currentTimeMillis())
            ?: return
        // Only an entry shown among the similar memories and of the same kind as the pending
        // proposal can be replaced; otherwise nothing happens.
        val visible = ui.value.similarMemories.firstOrNull { it.memory.id == id && it.memory.kind == pending.kind }?.memory
            ?: return
        // Pending state and conversation context are dropped before the asynchronous write, so a
        // later tap cannot reuse this proposal.
        clearPendingMemory()
        interrupt(); clearConversationContext()
        viewModelScope.launch {
            try {
                val current = memory.list().firstOrNull { it.id == id } ?: error("Wpis usunięty")
                // The entry must still equal the snapshot the user saw and must not be private;
                // any change since then makes the check throw, and the catch reports failure
                // instead of overwriting.
                check(current == visible && !current.private)
                // The private flag is forced to false, matching the check above.
                val replacement = current.copy(text = pending.text, kind = pending.kind, eventDate = pending.eventDate, private = false)
                check(memory.replaceApproved(visible, replacement))
                lastApprovedMemoryId = id
                lastApprovedMemoryTime = System.currentTimeMillis()
                mutable.update { it.copy(memories = memory.list(), statusMessage = "Treść wybranego wpisu zastąpiona po Twoim potwierdzeniu; wektor unieważniony") }
            } catch (e: Exception) {
                mutable.update { it.copy(statusMessage = "Nie udało się zastąpić wpisu. Sprawdź aktualną pamięć.") }
            }
        }
    }

    private fun clearPendingMemory() {
        memoryProposal.clear()
        mutable.update { it.copy(similarMemories = emptyList(), pendingMemory = null) }
    }

    private fun clearConversationContext() {
        semantic.invalidate()
        mutable.update { it.copy(contextMemories = emptyList(), similarMemories = emptyList()) }
        discardBackup()
        engagement.clear()
        lastAnswer = ""
        mutable.update { it.copy(answer = "", messages = emptyList()) }
    }

    fun setMemoryEnabled(value: Boolean) {
        interrupt(); clearPendingMemory(); clearConversationContext()
        // Disabling turns the UI flag off at once, before the stored setting changes; enabling
        // sets it only after memory.setEnabled succeeds.
        if (!value) { setSemanticEnabled(false); setFollowUpEnabled(false); mutable.update { it.copy(memoryEnabled = false) } }
        viewModelScope.launch {
            try {
                memory.setEnabled(value)
                mutable.update { it.copy(memoryEnabled = value, statusMessage = if (value) "Pamięć włączona • każdy zapis wymaga potwierdzenia" else "Pamięć wyłączona • istniejące wpisy można przeglądać i usunąć") }
            } catch (e: Exception) { mutable.update { it.copy(statusMessage = "Nie udało się zmienić zgody na pamięć") } }
        }
    }

}
