package pl.priviza

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.EventDates
import pl.priviza.core.Memory
import pl.priviza.core.MemoryAction
import pl.priviza.core.MemoryCommands
import pl.priviza.core.MemoryKind
import pl.priviza.core.MemoryProposal
import pl.priviza.core.SemanticMemory
import pl.priviza.core.normalizeEngagement

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private var lastApprovedMemoryId: String? = null
    private var lastApprovedMemoryTime: Long = 0L
    private lateinit var mutable: MutableStateFlow<UiState>
    private lateinit var ui: StateFlow<UiState>
    private lateinit var memory: EncryptedMemoryRepository
    private lateinit var semantic: SemanticMemory
    private lateinit var memoryProposal: MemoryProposal

    /**
     * Handles a user message as a memory command: switching memory on or off, clearing or listing
     * saved entries, confirming or rejecting a proposed entry, and proposing a new one.
     * Returns true when the message was answered here.
     */
    private suspend fun handleMemory(text: String, proposedPreference: String?): Boolean {
        val normalized = normalizeEngagement(text)
        // The source question is checked before command parsing, so it never counts as a memory
        // command and always answers from the last reply's semantic sources.
        if (normalized in setOf("z jakich wspomnień korzystasz", "skąd te wspomnienia")) {
            val sources = ui.value.semanticSources
            val details = if (sources.isEmpty()) {
                "Nie przekazałem wspomnień do kontekstu ostatniej odpowiedzi."
            } else {
                "W kontekście ostatniej odpowiedzi były zatwierdzone wpisy: ${sources.mapIndexed { index, source -> "wpis ${index + 1}: ${source.memory.text.take(240)}" }.joinToString(". ")}"
            }
            deliverInformation(text, details)
            return true
        }
        when (MemoryCommands.action(text)) {
            // Deny and Confirm are handled only while a proposal is pending; otherwise the message
            // falls through and may itself become a new proposal.
            MemoryAction.Deny -> if (memoryProposal.pending != null) { clearPendingMemory(); deliverInformation(text, "Nie zapisuję tej informacji."); return true }
            MemoryAction.Confirm -> if (memoryProposal.pending != null) {
                // A null result means nothing is saved; the reply then reports an expired proposal
                // or disabled memory.
                val exact = memoryProposal.confirmCandidate(System.currentTimeMillis())
                // The prompt is removed from the UI before the checks, so it never lingers whether
                // or not the save happens.
                mutable.update { it.copy(pendingMemory = null) }
                if (exact != null && ui.value.memoryEnabled) {
                    val memoryId = UUID.randomUUID().toString()
                    val savedMemory = Memory(memoryId, exact.text, System.currentTimeMillis(), kind = exact.kind, eventDate = exact.eventDate)
                    memory.save(savedMemory)
                    lastApprovedMemoryId = memoryId
                    lastApprovedMemoryTime = System.currentTimeMillis()
                    // The panel list is re-read from the repository rather than appended to, so it
                    // shows what is actually stored.
                    val recent = memory.list()
                    mutable.update {
                        it.copy(
                            savedMemories = recent,
                            status = "Informacja zapisana po zgodzie",
                        )
                    }
                    deliverInformation(text, "Informacja zapisana lokalnie po Twoim potwierdzeniu.")
                    return true
                } else {
                    deliverInformation(text, "Propozycja wygasła lub pamięć jest wyłączona. Nic nie zapisałem.")
                    return true
                }
            }
            // Recall, follow-ups, the pending proposal and session context are all switched off
            // along with storage, so nothing is saved or recalled afterwards.
            MemoryAction.Pause -> { setSemanticEnabled(false); setFollowUpEnabled(false); clearPendingMemory(); clearConversationContext(); memory.setEnabled(false); mutable.update { it.copy(memoryEnabled = false, status = "Pamięć wyłączona") }; deliverInformation(text, "Pamięć wyłączona. Nie będę zapisywać ani przywoływać wpisów. Istniejące wspomnienia możesz usunąć w panelu pamięci."); return true }
            MemoryAction.Resume -> { clearPendingMemory(); memory.setEnabled(true); mutable.update { it.copy(memoryEnabled = true) }; deliverInformation(text, "Pamięć włączona na Twoje polecenie. Każdy wpis wymaga osobnego potwierdzenia."); return true }
            MemoryAction.Clear -> { clearPendingMemory(); clearConversationContext(); mutable.update { it.copy(savedMemories = emptyList()) }; memory.clear(); lastApprovedMemoryId = null; deliverInformation(text, "Usunąłem wszystkie zapisane wspomnienia i kontekst sesji. Wcześniej wyeksportowane pliki pozostają pod Twoją kontrolą."); return true }
            // At most 10 entries are spoken: with 12 saved, ten are joined and the rest are
            // pointed to the panel.
            MemoryAction.List -> { clearPendingMemory(); val recent = memory.list(); mutable.update { it.copy(savedMemories = recent) }; deliverInformation(text, if (recent.isEmpty()) "Nie mam zapisanych wspomnień o Tobie." else "Zatwierdzone wpisy: ${recent.take(10).joinToString(". ") { it.text }}${if (recent.size > 10) ". Pozostałe są w panelu pamięci." else "."}"); return true }
            null -> Unit
        }
        // Any other message drops a pending proposal, so a confirmation must come in the very next
        // message.
        clearPendingMemory()
        // Priority is the caller's preference, then a parsed event date, then a command-style
        // proposal.
        val eventProposal = if (proposedPreference == null) EventDates.parse(text, LocalDate.now()) else null
        val candidate = proposedPreference ?: eventProposal?.text ?: MemoryCommands.proposal(text)
        if (candidate != null && ui.value.memoryEnabled) {
            val now = System.currentTimeMillis()
            val kind = if (eventProposal != null) MemoryKind.EVENT else MemoryKind.PREFERENCE
            memoryProposal.offer(candidate, now, kind, eventProposal?.date?.toString())
            val displayCandidate = eventProposal?.let { "Wydarzenie ${it.date}: $candidate" } ?: candidate
            mutable.update { it.copy(pendingMemory = displayCandidate) }
            // A failed similarity search only sets an error; the proposal still stands.
            // Cancellation is rethrown so coroutine cancellation still propagates.
            if (ui.value.semanticEnabled) try {
                val similar = semantic.search(candidate, includeSensitive = false, limit = 3)
                    .filter { it.memory.kind == if (eventProposal != null) MemoryKind.EVENT else MemoryKind.PREFERENCE }
                mutable.update { it.copy(duplicateCandidates = similar) }
            } catch (error: CancellationException) { throw error } catch (_: Exception) { mutable.update { it.copy(error = "Nie udało się wyszukać kandydatów do porównania. Nowy wpis nadal wymaga Twojej zgody.") } }
            deliverInformation(text, "Czy zapisać w lokalnej pamięci: $displayCandidate? Powiedz „tak, zapisz” lub „nie zapisuj”.")
            return true
        }
        // With memory off, only explicit "zapamiętaj" messages get a reply here; other candidates
        // return false.
        if (candidate != null) {
            val normalized = text.trim().lowercase()
            if (listOf("zapamiętaj", "zapamietaj").any { normalized.startsWith(it) }) {
                deliverInformation(text, "Pamięć jest wyłączona. Możesz powiedzieć „włącz pamięć”, a potem ponownie podać wpis do potwierdzenia.")
                return true
            }
        }
        return false
    }

}
