/*
 * Tests MoodHistoryRepository. It stores declared mood samples only while enabled, lists them
 * oldest first and deletes single samples by id. clear removes everything and also switches
 * recording off. Import ignores the consent switch, skips ids already stored and drops samples
 * older than a retention window.
 */
package pl.priviza.core

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MoodHistoryRepositoryTest {
    private val history = MoodHistoryRepository(RuntimeEnvironment.getApplication(), "test-mood")
    /**
     * Real time is used because import judges a sample's age against the clock, so samples are
     * placed relative to it.
     */
    private val now = System.currentTimeMillis()

    private fun sample(time: Long = now, mood: DeclaredMood = DeclaredMood.CALM) = MoodSample(UUID.randomUUID().toString(), time, mood)

    @Test
    fun recordsOnlyWithConsentAndDeletesSingleSamples() {
        assertFalse(history.record(sample()))
        history.setEnabled(true)
        val first = sample(now - 1_000)
        assertTrue(history.record(first))
        assertTrue(history.record(sample(mood = DeclaredMood.TIRED)))
        // Samples are listed by time, so the one from a second earlier comes first.
        assertEquals(listOf(DeclaredMood.CALM, DeclaredMood.TIRED), history.list().map { it.mood })
        history.delete(first.id)
        assertEquals(listOf(DeclaredMood.TIRED), history.list().map { it.mood })
        history.clear()
        assertFalse(history.enabled)
        assertTrue(history.list().isEmpty())
    }

    @Test
    fun restoreSkipsKnownIdsAndExpiredSamples() {
        val kept = sample(now - 86_400_000L)
        // 181 days before now is rejected, while the sample from one day before is kept.
        val expired = sample(now - 181L * 86_400_000L)
        // Restoring is the user's explicit choice and works while recording is off.
        assertEquals(1, history.importApproved(listOf(kept, expired)))
        // A second import of the same id adds nothing.
        assertEquals(0, history.importApproved(listOf(kept)))
        assertEquals(listOf(kept), history.list())
    }
}
