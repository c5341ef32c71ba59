/*
 * Checks that semantic recall ranks saved memories by similarity to the query, leaves private ones
 * out and embeds each memory only once across searches. It uses a fake two-axis model and a real
 * encrypted repository under Robolectric.
 */
package pl.priviza.core

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SemanticMemoryTest {
    /** Unit vectors on two axes: texts about tea against everything else. */
    private class Model : LocalEmbeddingModel {
        val embedded = mutableListOf<String>()
        override fun cancel() {}
        override suspend fun close() {}
        override suspend fun embed(text: String, query: Boolean): FloatArray {
            embedded += text
            // The unit vectors are orthogonal: any text containing "herbat" scores 1 against a tea
            // query and every other text scores 0.
            return if ("herbat" in text) floatArrayOf(1f, 0f) else floatArrayOf(0f, 1f)
        }
    }

    @Test
    fun recallRanksApprovedEntriesAndReusesSavedVectors() = runBlocking {
        val repository = EncryptedMemoryRepository(RuntimeEnvironment.getApplication(), "test-semantic")
        repository.setEnabled(true)
        val tea = Memory(UUID.randomUUID().toString(), "pije herbatę z miodem", 1_000L)
        repository.save(tea)
        repository.save(Memory(UUID.randomUUID().toString(), "gram w szachy", 1_000L))
        repository.save(Memory(UUID.randomUUID().toString(), "herbata to sekret", 1_000L, private = true))
        val model = Model()
        val semantic = SemanticMemory(repository, model)
        assertEquals(tea, semantic.search("jaką herbatę lubię").first().memory)
        // Three texts are embedded: the query and the two non-private memories; the private one is
        // skipped.
        assertEquals(3, model.embedded.size)
        // The second search embeds only the query; the private entry is never embedded or returned.
        assertEquals(listOf(tea.id), semantic.search("herbata", limit = 1).map { it.memory.id })
        assertEquals(4, model.embedded.size)
    }
}
