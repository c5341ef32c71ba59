package pl.priviza

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import pl.priviza.core.ConversationState

class MappedStateFlow(
    private val source: Flow<UiState>,
) : Flow<ConversationState> {
    /**
     * Every collection collects the source anew; repeated equal states are forwarded too.
     */
    override suspend fun collect(collector: FlowCollector<ConversationState>) {
        source.collect(MappedStateCollector(collector))
    }
}
