package pl.priviza

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pl.priviza.core.AudioInput
import pl.priviza.core.CommandRouter
import pl.priviza.core.ConversationState
import pl.priviza.core.JournalEvent

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    val audio: AudioInput = AndroidAudioInput(application)

    val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable.asStateFlow()

    var turn: Job? = null
    private var pausedUntil = 0L
    var microphoneSession = 0
    private var switchingModel = false
    var turnVersion: Long = 0

    fun startMicrophone() {
        if (ui.value.devicePlan.blockHeavy) {
            val mutable = mutable
            // Retries until the copy is applied to an unchanged value, so a concurrent update is
            // never overwritten.
            do {
                val value = mutable.value
                val o = value.copy(
                    status = value.devicePlan.label,
                )
            } while (!mutable.compareAndSet(value, o))
            return
        }
        if (switchingModel || audio.active) return
        if (!ui.value.modelsReady) {
            refreshModels()
            // refreshModels() may still leave models unavailable, so readiness is checked again
            // before listening.
            if (!ui.value.modelsReady) return
        }
        // pausedUntil is epoch milliseconds; 0 means no pause.
        if (System.currentTimeMillis() < pausedUntil) {
            val mutable = mutable
            do {
                val value = mutable.value
                val o = value.copy(
                    status = "Trwa pauza. Użyj Wznów.",
                )
            } while (!mutable.compareAndSet(value, o))
            return
        }
        val mutable = mutable
        do {
            val value = mutable.value
            val o = value.copy(
                listening = true,
                actionWaitingAudioTail = true,
                conversationState = ConversationState.LISTENING,
                status = "Nasłuch lokalny • audio tylko w RAM",
            )
        } while (!mutable.compareAndSet(value, o))
        // Each start gets a new session number, and every callback captures the number of the
        // session that launched it, so its work can be matched to that start rather than a later
        // one.
        val session = ++microphoneSession
        audio.start(
            viewModelScope,
            { samples ->
                viewModelScope.launch { onMicrophoneSamples(session, this@CompanionViewModel, samples) }
            },
            { message ->
                record(JournalEvent.AUDIO_ERROR)
                val mutable = mutable
                do {
                    val value = mutable.value
                    val o = value.copy(
                        listening = false,
                        actionWaitingAudioTail = false,
                        conversationState = ConversationState.IDLE,
                        status = message,
                    )
                } while (!mutable.compareAndSet(value, o))
            },
            {
                viewModelScope.launch { onMicrophoneStopped(session, this@CompanionViewModel) }
            },
        )
        // Read after start, once the input has been opened.
        val mutable1 = mutable
        do {
            val value1 = mutable1.value
            val o1 = value1.copy(
                echoCancellationEnabled = audio.echoCancellationEnabled,
            )
        } while (!mutable1.compareAndSet(value1, o1))
        // Only journaled if start actually left the input active.
        if (audio.active) record(JournalEvent.MICROPHONE_ON)
    }

    fun sendText(text: String) {
        if (text.isBlank()) return
        // Routed commands still pass during a model switch; plain chat waits.
        if (switchingModel && CommandRouter.route(text) == null) {
            val mutable = mutable
            do {
                val value = mutable.value
                val o = value.copy(
                    status = "Poczekaj na zmianę modelu",
                )
            } while (!mutable.compareAndSet(value, o))
            return
        }
        interrupt()
        // Captured after interrupt() so finishTurn receives the version in force when this turn
        // began.
        val version = turnVersion
        turn = viewModelScope.launch {
            try {
                // Input is capped at 1200 characters.
                respond(text.take(1200))
            } catch (cancelled: CancellationException) {
                // A cancelled turn ends quietly; the turn is still finished below.
            } catch (error: Exception) {
                record(JournalEvent.LOCAL_ENGINE_ERROR)
                val mutable = mutable
                do {
                    val value = mutable.value
                    val o = value.copy(
                        status = "Błąd silnika lokalnego. Sprawdź modele lub skróć kontekst.",
                    )
                } while (!mutable.compareAndSet(value, o))
            } finally {
                finishTurn(version)
            }
        }
    }
}
