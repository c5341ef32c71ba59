/*
 * Declares a chat model that streams reply text as a Flow and can be cancelled.
 */
package pl.priviza.core

import kotlinx.coroutines.flow.Flow

interface LocalLanguageModel {
    fun generate(messages: List<Message>, system: String): Flow<String>
    fun cancel()
}
