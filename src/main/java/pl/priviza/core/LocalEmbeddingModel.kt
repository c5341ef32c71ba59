/*
 * Declares a cancellable, closable model that turns text into a float vector.
 */
package pl.priviza.core

interface LocalEmbeddingModel {
    fun cancel()
    suspend fun close()
    suspend fun embed(text: String, query: Boolean): FloatArray
}
