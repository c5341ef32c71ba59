/*
 * Ranks stored memories against a text by embedding similarity plus a small recency bonus, first
 * embedding and saving vectors for entries that lack one. A mutex lets only one search run at a
 * time, and an epoch counter bumped by invalidate lets a running search notice it is stale and
 * abort through failed checks. Every vector and the query embedding are zeroed when a search ends.
 */
package pl.priviza.core

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SemanticMemory(
    private val repository: EncryptedMemoryRepository,
    private val model: LocalEmbeddingModel
) {
    private val mutex = Mutex()
    /**
     * Compared against the generation captured at the start of a search; any change makes that
     * search throw at its next check.
     */
    @Volatile private var epoch = 0L

    /**
     * Marks running searches stale and asks the model to cancel its current work.
     */
    fun invalidate() {
        epoch += 1
        model.cancel()
    }

    suspend fun close() {
        invalidate()
        model.close()
    }

    suspend fun search(text: String, query: Boolean = true, limit: Int = 5): List<MemorySource> {
        return mutex.withLock {
            val generation = epoch
            var queryEmbedding: FloatArray? = null
            val temporaryVectors = mutableListOf<FloatArray>()
            try {
                val candidates = repository.semanticSnapshot()
                if (candidates.isEmpty()) return emptyList()
                // Tracks every vector the search touches so the finally block can zero them.
                temporaryVectors += candidates.mapNotNull { it.vector }
                val withVectors = candidates.map { entry ->
                    currentCoroutineContext().ensureActive()
                    check(generation == epoch)
                    if (entry.vector != null) IndexedMemory(entry.memory, entry.vector)
                    else {
                        val vector = model.embed(entry.memory.text, query = false)
                        temporaryVectors += vector
                        currentCoroutineContext().ensureActive()
                        check(generation == epoch)
                        // The lambda lets the repository refuse the save if invalidate ran
                        // meanwhile; a false result aborts the search.
                        val saved = repository.saveEmbedding(
                            entry.memory,
                            vector,
                            E5EmbeddingModel.HASH
                        ) {
                            generation == epoch
                        }
                        check(saved) { "Wpis lub zgoda zmienione" }
                        IndexedMemory(entry.memory, vector)
                    }
                }
                queryEmbedding = model.embed(text, query = query)
                currentCoroutineContext().ensureActive()
                check(generation == epoch)
                val current = repository.list()
                // Keeps only candidates whose non-private stored entry still equals the snapshot,
                // dropping edited or deleted entries.
                val stored = current.filter { !it.private }.associateBy { it.id }
                currentCoroutineContext().ensureActive()
                check(generation == epoch && repository.enabled)
                val now = System.currentTimeMillis()
                return withVectors
                    .filter { candidate -> stored[candidate.memory.id] == candidate.memory }
                    .map {
                        val vector = requireNotNull(it.vector)
                        // Dot product of query and entry vectors, clamped to [-1, 1].
                        val vectorScore = vector.indices.fold(0.0) { accumulator, index ->
                            accumulator + queryEmbedding[index] * vector[index].toDouble()
                        }.toFloat().coerceIn(-1f, 1f)
                        val ageDays = maxOf(now - it.memory.createdAt, 0L) / 86_400_000.0
                        // Bonus halves after 30 days: age 0 gives 0.025, age 30 gives 0.0125.
                        val timeBonus = 0.025 / (1 + ageDays / 30)
                        MemorySource(it.memory, vectorScore, "Dopasowanie E5 i aktualność zatwierdzonego nieprywatnego wpisu") to (vectorScore + timeBonus)
                    }
                    .sortedByDescending { it.second }
                    .take(limit.coerceIn(1, 8))
                    .map { it.first }
            } finally {
                // Wipe embeddings from memory, then release the model even if cancelled
                queryEmbedding?.fill(0f)
                temporaryVectors.forEach { it.fill(0f) }
                // Runs even when the search was cancelled.
                withContext(NonCancellable) {
                    model.close()
                }
            }
        }
    }
}
