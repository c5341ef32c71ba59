package pl.priviza

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.EngagementRequest
import pl.priviza.core.HumorLimits
import pl.priviza.core.JournalEvent
import pl.priviza.core.SpokenTextBuffer
import kotlin.jvm.internal.Ref

/** Łączy parowanie tempa z producentem pod opieką cyklu życia tury. */
internal suspend fun CoroutineScope.consumeAnswerPhrases(
    answerFlow: Flow<String>,
    model: CompanionViewModel,
    generationStarted: Long,
    answer: Ref.ObjectRef<String>,
    turnVersion: Long,
    hadMic: Boolean,
    micPausedForResponse: Ref.BooleanRef,
    engagementRequest: EngagementRequest?,
    humorLimits: HumorLimits
) {
    // Capacity 4 lets collection run at most four phrases ahead of speech, after which send
    // suspends until the speaker takes one.
    val phrases = Channel<String>(capacity = 4)
    val speaker = launch {
        speakPhrases(phrases, hadMic, model, micPausedForResponse)
    }
    val phraseBuffer = SpokenTextBuffer()
    try {
        answerFlow.collect(
            AnswerChunkCollector(
                answer = answer,
                request = engagementRequest,
                limits = humorLimits,
                model = model,
                buffer = phraseBuffer,
                phrases = phrases
            )
        )

        // finish() returns text that has not yet formed a complete phrase, and a blank remainder
        // is dropped.
        phraseBuffer.finish()
            .takeIf { it.isNotBlank() }
            ?.let { tail ->
                engagementRequest?.let { model.engagement.reservePhrase(tail) }
                phrases.send(tail)
            }
        model.record(
            JournalEvent.GENERATION_DONE,
            SystemClock.elapsedRealtime() - generationStarted,
            answer.element.length
        )
    } finally {
        // Closing in finally tells the speaker no more phrases will come, even when collection
        // throws or is cancelled.
        phrases.close()
        model.resetTurnIfCurrent(turnVersion)
    }
    // This is reached only after a normal return, so the final phrases are spoken before this
    // function completes.
    speaker.join()
}

private fun CompanionViewModel.resetTurnIfCurrent(turnVersion: Long) {
    // A newer turn may already be running, and clearing answering here would end that turn's
    // state.
    if (turnVersion != this.turnVersion) return
    mutable.update {
        it.copy(
            generating = false
        )
    }
}
