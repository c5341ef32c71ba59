package pl.priviza

import android.os.SystemClock

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update

import kotlin.jvm.internal.Ref

import pl.priviza.core.ConversationState
import pl.priviza.core.JournalEvent

internal suspend fun speakPhrases(
    phrases: Channel<String>,
    microphoneWasOn: Boolean,
    model: CompanionViewModel,
    pausedAudio: Ref.BooleanRef,
) {
    // Runs until the channel is closed and drained.
    for (phrase in phrases) {
        // Without echo cancellation the microphone would pick up the synthesized speech
        if (microphoneWasOn && !model.audio.echoCancellationEnabled && !pausedAudio.element) {
            model.audio.stop()
            pausedAudio.element = true
        }
        model.mutable.update {
            it.copy(
                state = ConversationState.SPEAKING,
                microphone = microphoneWasOn && !pausedAudio.element,
                status = if (pausedAudio.element) "AI mówi • nasłuch wstrzymany (brak redukcji echa)" else "AI mówi • możesz przerwać odpowiedź",
            )
        }
        // Elapsed realtime is monotonic, so the logged speaking time is unaffected by wall-clock
        // changes.
        val speechStarted = SystemClock.elapsedRealtime()
        model.tts.speak(phrase)
        model.record(JournalEvent.SPEECH_PHRASE, SystemClock.elapsedRealtime() - speechStarted, phrase.length)
    }
}
