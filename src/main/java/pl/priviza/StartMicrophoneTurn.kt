package pl.priviza

import java.util.concurrent.CancellationException

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import pl.priviza.core.ConversationState
import pl.priviza.core.JournalEvent

internal fun CompanionViewModel.startMicrophoneTurn(
        session: Int,
        samples: FloatArray,
    ) {
        val current = mutable.value
        // Audio from a stale session, or arriving after the microphone is off, is wiped and
        // dropped.
        if (session != microphoneSession || !current.microphone) {
            samples.fill(0f)
            return
        }
        // Audio arriving while a turn is transcribing or thinking is discarded instead of
        // interrupting that turn.
        if (current.state == ConversationState.TRANSCRIBING || current.state == ConversationState.THINKING) samples.fill(0f) else {
            interrupt()
            val expected = turnVersion
            turn = viewModelScope.launch {
                mutable.update { it.copy(state = ConversationState.TRANSCRIBING, segments = it.segments + 1) }
                var localFinished = false
                try {
                    val heard = recognizer.recognize(samples, 16_000)
                    // Set once recognition returns, so failures inside respond are reported as
                    // local engine errors, not STT errors.
                    localFinished = true
                    if (heard.isNotBlank()) respond(heard)
                } catch (_: CancellationException) {
                    // A cancelled turn ends without an error message.
                } catch (_: Exception) {
                    record(if (localFinished) JournalEvent.LOCAL_ENGINE_ERROR else JournalEvent.STT_ERROR)
                    mutable.update {
                        it.copy(
                            status = if (localFinished)
                                "Błąd silnika lokalnego. Sprawdź modele lub skróć kontekst."
                            else
                                "Błąd STT. Sprawdź lokalne modele i ponów.",
                        )
                    }
                } finally {
                    // Samples are wiped on every exit path, including cancellation.
                    samples.fill(0f)
                    finishTurn(expected)
                }
            }
        }
    }
