package pl.priviza

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.EventFollowUp
import pl.priviza.core.InitiativeLedger
import pl.priviza.core.InitiativeReason
import pl.priviza.core.JournalEvent
import pl.priviza.core.Message
import pl.priviza.core.ProactivePolicy

/**
 * Central view model used by the UI. It persists settings locally.
 */
class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable
    private val settings: SharedPreferences =
        application.getSharedPreferences("companion_settings", Context.MODE_PRIVATE)
    private val proactivePolicy = ProactivePolicy()
    private var initiativeLedger = InitiativeLedger()
    private var lastAnswer: String? = null
    private val memory = EncryptedMemoryRepository(application)
    private var turn: Job? = null
    private var turnVersion = 0L
    private var proactiveTurn = false

    private fun checkInitiative() {
        val event = initiativeRequest()
        val local = Instant.ofEpochMilli(event.wallNow).atZone(ZoneId.systemDefault())
        // Snapshot taken before the update below, so the check further down compares the new
        // reason with the previous one.
        val current = ui.value
        val reason = proactivePolicy.decide(event)
        mutable.update {
            it.copy(
                initiativeReason = reason,
                initiativeAlarmAllowed = event.context.available(event.now),
            )
        }
        // Only reason changes are logged, and only while initiative is enabled.
        if (current.initiativeEnabled && reason != current.initiativeReason) {
            val decision = "${local.toLocalTime().withNano(0)} • ${reason.label}"
            mutable.update {
                // Keeps the 30 newest decisions.
                it.copy(initiativeDecisions = (it.initiativeDecisions + decision).takeLast(30))
            }
            record(JournalEvent.INITIATIVE_DECISION, reason = reason)
        }
        if (reason != InitiativeReason.ALLOWED) return
        val booked = initiativeLedger.reserved(
            local.toLocalDate(),
            event.wallNow,
            event.now,
        )
        // commit() writes synchronously. The in-memory ledger is replaced only after the write
        // succeeds; if it fails, initiative is switched off instead of starting a turn.
        val committed = settings.edit()
            .putString("initiativeDay", booked.day)
            .putInt("initiativeCount", booked.count)
            .putLong("initiativeLastAttempt", event.wallNow)
            .commit()
        if (!committed) {
            setInitiativeEnabled(false)
            return
        }
        initiativeLedger = booked
        interrupt()
        // Read after interrupt(), so any later change to turnVersion makes this turn stop at its
        // next check.
        val version = turnVersion
        proactiveTurn = true
        turn = viewModelScope.launch {
            try {
                val follow = if (ui.value.followUpEnabled && ui.value.memoryEnabled) {
                    EventFollowUp.select(memory.list(), LocalDate.now())
                } else {
                    null
                }
                // Rechecked after reading memory, since settings, the turn or the policy may have
                // changed meanwhile.
                if (version != turnVersion || !initiativeStillAllowed(event)) return@launch
                val destination = follow?.takeIf {
                    ui.value.followUpEnabled && ui.value.memoryEnabled &&
                        memory.reserveFollowUp(it, LocalDate.now())
                }
                if (version != turnVersion || !initiativeStillAllowed(event)) return@launch
                // A reserved follow-up is dropped if the user turned follow-ups or memory off
                // during the reservation.
                if (destination != null && (!ui.value.followUpEnabled || !ui.value.memoryEnabled)) return@launch
                val message = destination?.let(EventFollowUp::invitation)
                    ?: "Cześć, masz ochotę pogadać? Możesz odmówić albo przerwać w każdej chwili."
                mutable.update {
                    it.copy(
                        status = "Propozycja rozmowy za Twoją zgodą",
                        partialAnswer = message,
                    )
                }
                record(JournalEvent.INITIATIVE_STARTED)
                speak(message)
                lastAnswer = message
                mutable.update {
                    it.copy(
                        messages = (it.messages + Message("assistant", message)).takeLast(8),
                        partialAnswer = "",
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation ends the proactive turn quietly.
            } catch (e: Exception) {
                record(JournalEvent.LOCAL_ENGINE_ERROR)
                mutable.update { it.copy(status = "Nie udało się odczytać propozycji rozmowy") }
            } finally {
                // A superseded turn must not clear proactiveTurn or finish the state of the turn
                // that replaced it.
                if (version == turnVersion) {
                    proactiveTurn = false
                    finishTurn(version)
                }
            }
        }
    }

}
