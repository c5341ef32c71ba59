package pl.priviza

import kotlinx.coroutines.flow.FlowCollector

import pl.priviza.core.ConversationState
import pl.priviza.core.JournalEvent

internal class StateChangedCollector(private val model: CompanionViewModel) : FlowCollector<ConversationState> {
    /**
     * Logs one journal entry per emitted state; the state value itself is ignored.
     */
    override suspend fun emit(value: ConversationState) {
        model.record(JournalEvent.STATE_CHANGED)
    }
}
