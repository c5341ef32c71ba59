/*
 * Checks InteractionJournal, which records events per local day only while enabled and exports,
 * deletes, backs up and imports them day by day. Timestamps are built from a fixed day in the
 * system zone, so each event lands on a known day. The events helper reads the exported JSON back,
 * and InteractionTrendRules sums it.
 */
package pl.priviza.core

import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InteractionJournalTest {
    private val journal = InteractionJournal(RuntimeEnvironment.getApplication(), "test")
    private val zone = ZoneId.systemDefault()
    private val day = LocalDate.of(2026, 10, 12)
    /**
     * Noon keeps the time far from midnight, so adding 86_400_000 ms still lands on the next day
     * even across a one-hour zone shift.
     */
    private val noon = day.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()

    private fun record(event: JournalEvent, at: Long, characters: Int = 0) =
        journal.record(event, "0.6B", "gosia", ConversationState.IDLE, characters = characters, timestamp = at)

    private fun events(on: LocalDate) = JSONObject(journal.export(on)).getJSONArray("events")

    @Test
    fun nothingIsRecordedWithoutConsent() {
        // Before consent, record returns false and the day's export holds an empty events array.
        assertFalse(record(JournalEvent.USER_INPUT, noon))
        assertEquals(0, events(day).length())
        journal.setEnabled(true)
        assertTrue(record(JournalEvent.USER_INPUT, noon, characters = 12))
        journal.setEnabled(false)
        assertFalse(record(JournalEvent.USER_INPUT, noon + 1))
        val stored = events(day)
        assertEquals(1, stored.length())
        // The character count given to record is kept in the stored event, and daily sums it to
        // 12.
        assertEquals(12, InteractionTrendRules.daily(day, stored).inputCharacters)
    }

    @Test
    fun daysAreExportedDeletedAndClearedSeparately() {
        journal.setEnabled(true)
        record(JournalEvent.USER_INPUT, noon)
        record(JournalEvent.SPEECH_PHRASE, noon + 86_400_000)
        // backupDays lists the two days that hold events, earliest first.
        assertEquals(listOf(day, day.plusDays(1)), journal.backupDays().map { it.day })
        journal.delete(day)
        assertEquals(0, events(day).length())
        assertEquals(1, events(day.plusDays(1)).length())
        journal.clear()
        // clear also switches recording off, besides removing the events.
        assertFalse(journal.enabled)
        assertTrue(journal.backupDays().isEmpty())
    }

    @Test
    fun importSkipsEventsAlreadyStored() {
        journal.setEnabled(true)
        record(JournalEvent.USER_INPUT, noon)
        val backup = JSONArray(events(day).toString())
        // The copy keeps every field of the stored event but changes event and adds a command, so
        // it is new while the original is a duplicate.
        backup.put(JSONObject(backup.getJSONObject(0).toString()).put("event", "COMMAND").put("command", "STOP"))
        assertEquals(1, journal.importApproved(listOf(BackupDay(day, backup))))
        // Importing the same backup again adds nothing, since both events are now stored.
        assertEquals(0, journal.importApproved(listOf(BackupDay(day, backup))))
        assertEquals(2, events(day).length())
    }
}
