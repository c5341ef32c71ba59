package pl.priviza

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import kotlin.jvm.internal.Ref

import pl.priviza.core.EngagementKind
import pl.priviza.core.EngagementRejected
import pl.priviza.core.EngagementRequest
import pl.priviza.core.HumorLimits
import pl.priviza.core.SpokenTextBuffer

internal class AnswerChunkCollector(
    private val answer: Ref.ObjectRef<String>,
    private val request: EngagementRequest?,
    private val limits: HumorLimits,
    private val model: CompanionViewModel,
    private val buffer: SpokenTextBuffer,
    private val phrases: Channel<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        answer.element += value
        // Checks the whole accumulated answer, and throws before the transcript update, so a
        // rejected joke's text never reaches the transcript.
        if (request?.kind == EngagementKind.JOKE && limits.rejects(answer.element)) {
            throw EngagementRejected(false)
        }
        model.mutable.update { it.copy(answer = answer.element) }
        // Complete phrases are handed to the speaker as soon as the buffer yields them
        for (phrase in buffer.append(value)) {
            // Only engagement replies reserve phrases, and they do so before the phrase is sent to
            // the speaker.
            if (request != null) {
                model.engagement.reservePhrase(phrase)
            }
            phrases.send(phrase)
        }
    }
}
