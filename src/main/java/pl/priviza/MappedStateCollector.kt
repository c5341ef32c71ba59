package pl.priviza

import kotlinx.coroutines.flow.FlowCollector

import pl.priviza.core.ConversationState

class MappedStateCollector(
    private val collector: FlowCollector<ConversationState>,
) : FlowCollector<UiState> {
    /**
     * Forwards only the conversation state of each UI state to the wrapped collector.
     */
    override suspend fun emit(value: UiState) {
        collector.emit(value.state)
    }
}
