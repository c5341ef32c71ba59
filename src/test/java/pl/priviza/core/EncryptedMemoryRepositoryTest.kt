/*
 * Exercises EncryptedMemoryRepository against a file in the Robolectric app's files directory.
 * Saving needs consent, the stored file holds no plain text, and a second instance reads the same
 * entries. Further tests cover duplicate and rule checks on import, newest-first listing, keeping
 * private entries out of the prompt context, compare-and-replace edits that drop stale vectors,
 * and a follow-up that can be reserved only once. Each test calls setEnabled(true) before writing
 * and builds entries through the memory helper.
 */
package pl.priviza.core

import java.io.File
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptedMemoryRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The name becomes the file name with an ".enc" suffix, which the first test reads directly.
     */
    private val repository = EncryptedMemoryRepository(app, "test-memory")

    /**
     * Each call draws a fresh random id, so two entries with equal text are still distinct unless
     * one is copied from the other.
     */
    private fun memory(text: String, createdAt: Long = 1_000L, kind: MemoryKind = MemoryKind.PREFERENCE, date: String? = null, private: Boolean = false) =
        Memory(UUID.randomUUID().toString(), text, createdAt, private, kind, date)

    @Test
    fun entriesAreSealedAndNeedConsent() {
        val entry = memory("Lubię zieloną herbatę")
        // Without consent, save throws IllegalStateException; fail() catches the case where it
        // returns normally instead.
        try { repository.save(entry); fail() } catch (_: IllegalStateException) { }
        repository.setEnabled(true)
        repository.save(entry)
        val bytes = File(app.filesDir, "test-memory.enc").readBytes()
        // ISO-8859-1 maps every byte to one char, so the search sees the raw file; neither a word
        // from the text nor the JSON key "memories" may appear in it.
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("herbat"))
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("memories"))
        // A second instance reads the same sealed file back.
        assertEquals(listOf(entry), EncryptedMemoryRepository(app, "test-memory").list())
        val exported = JSONObject(repository.export()).getJSONArray("memories").getJSONObject(0)
        assertEquals("Lubię zieloną herbatę", exported.getString("text"))
        // An entry created without a date is exported with eventDate as JSON null.
        assertTrue(exported.isNull("eventDate"))
        // Listing and deleting still work after consent is withdrawn; the prompt gets nothing.
        repository.setEnabled(false)
        assertTrue(repository.context().isEmpty())
        repository.delete(entry.id)
        assertTrue(repository.list().isEmpty())
    }

    @Test
    fun importSkipsDuplicatesAndKeepsBackupRules() {
        repository.setEnabled(true)
        val stored = memory("kawa bez cukru")
        repository.save(stored)
        val sameText = stored.copy(id = UUID.randomUUID().toString())
        val fresh = memory("koncert", kind = MemoryKind.EVENT, date = "2026-10-16")
        // Only fresh counts. stored is already saved, sameText repeats its text under another id,
        // and the second fresh repeats the first, so the result is 1 and the list grows from one
        // entry to two.
        assertEquals(1, repository.importApproved(listOf(stored, sameText, fresh, fresh)))
        assertEquals(2, repository.list().size)
        // A date on a preference breaks EncryptedBackup's rule, so the whole import is refused.
        try { repository.importApproved(listOf(memory("x", date = "2026-10-16"))); fail() } catch (_: IllegalArgumentException) { }
        // The size is still two, so nothing from the refused batch was written.
        assertEquals(2, repository.list().size)
        // Newest first for the list, and private entries stay out of the prompt context.
        repository.save(memory("sekret", createdAt = 5_000L, private = true))
        // createdAt 5_000 is later than the default 1_000 of the other entries, so newest-first
        // puts this entry at the head.
        assertEquals("sekret", repository.list().first().text)
        assertFalse(repository.context().any { it.private })
    }

    @Test
    fun replacementAndVectorsFollowTheStoredEntry() {
        repository.setEnabled(true)
        val entry = memory("lubię jazz")
        repository.save(entry)
        // The call returns the lambda's result: false here, then true on the next line, after
        // which the snapshot holds a vector.
        assertFalse(repository.saveEmbedding(entry, floatArrayOf(1f, 0f), "sha") { false })
        assertTrue(repository.saveEmbedding(entry, floatArrayOf(1f, 0f), "sha") { true })
        assertNotNull(repository.semanticSnapshot().single().vector)
        val edited = entry.copy(text = "lubię bluesa")
        // Succeeds because the stored entry still equals entry, the version passed as the one read
        // before editing.
        assertTrue(repository.replaceApproved(entry, edited))
        // The vector was computed from the old text, so it is dropped.
        assertNull(repository.semanticSnapshot().single().vector)
        // The entry changed since the snapshot: nothing is replaced.
        assertFalse(repository.replaceApproved(entry, entry.copy(text = "lubię rock")))
        // The text is still the first edit, which confirms the second call wrote nothing.
        assertEquals("lubię bluesa", repository.list().single().text)
    }

    @Test
    fun followUpIsReservedOnce() {
        repository.setEnabled(true)
        // A fixed day right after the event's date keeps the result independent of the real clock.
        val today = LocalDate.of(2026, 10, 17)
        val event = memory("koncert", kind = MemoryKind.EVENT, date = "2026-10-16")
        repository.save(event)
        assertTrue(repository.reserveFollowUp(event, today))
        // The first reservation marks the stored entry, so a second one for the same event returns
        // false.
        assertFalse(repository.reserveFollowUp(event, today))
        assertTrue(repository.list().single().followUpOffered)
        repository.clear()
        assertTrue(repository.list().isEmpty())
    }
}
