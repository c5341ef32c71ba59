package pl.priviza.core

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * The consented event journal: one sealed file per local day under filesDir, holding only event
 * metadata (never the text said). Consent is a setting with a version that every change bumps; an
 * event is written only if consent held when it happened and still holds, unchanged, at write time.
 */
class InteractionJournal(context: Context, namespace: String) {
    private val directory = File(context.filesDir, "$namespace-journal")
    private val settings = context.getSharedPreferences("$namespace-journal", Context.MODE_PRIVATE)
    private val cipher = KeystoreCipher("priviza.$namespace-journal")
    private val lock = Any()

    val enabled: Boolean get() = settings.getBoolean("enabled", false)

    fun setEnabled(value: Boolean): Unit = synchronized(lock) {
        check(settings.edit().putBoolean("enabled", value).putLong("consentVersion", settings.getLong("consentVersion", 0L) + 1).commit())
    }

    /**
     * Returns false, writing nothing, without consent or when the day is full (the limits a backup
     * accepts). An event that breaks those limits throws.
     */
    fun record(
        event: JournalEvent,
        llmSize: String,
        voiceName: String,
        state: ConversationState,
        durationMs: Long = 0,
        characters: Int = 0,
        command: Command? = null,
        timestamp: Long = System.currentTimeMillis(),
        initiativeReason: InitiativeReason? = null,
    ): Boolean {
        val consent = JournalConsent.capture(settings.all) ?: return false
        val time = Instant.ofEpochMilli(timestamp)
        val item = JSONObject()
            .put("time", time.toString())
            .put("event", event.name)
            .put("model", llmSize)
            .put("voice", voiceName)
            .put("state", state.name)
            .put("durationMs", durationMs)
            .put("characters", characters.toLong())
            .put("command", command?.name ?: JSONObject.NULL)
            .put("initiativeReason", initiativeReason?.name ?: JSONObject.NULL)
        EncryptedBackup.validateEvents(JSONArray().put(item))
        val day = time.atZone(ZoneId.systemDefault()).toLocalDate()
        synchronized(lock) {
            if (!consent.permits(settings.all)) return false
            val events = read(day).put(item)
            if (!fits(events)) return false
            write(day, events)
        }
        return true
    }

    /**
     * {"day": ..., "events": [...]}; a day without entries has an empty array.
     */
    fun export(day: LocalDate): String = synchronized(lock) {
        JSONObject().put("day", day.toString()).put("events", read(day)).toString()
    }

    fun delete(day: LocalDate): Unit = synchronized(lock) {
        val target = fileOf(day)
        check(!target.exists() || target.delete())
    }

    /**
     * Deletes every day and its key, and switches the journal off.
     */
    fun clear(): Unit = synchronized(lock) {
        setEnabled(false)
        directory.listFiles()?.forEach { check(it.delete()) }
        cipher.deleteKey()
    }

    /**
     * Stored days with events, oldest first, at most the newest 365 (the most a backup holds).
     */
    fun backupDays(): List<BackupDay> = synchronized(lock) {
        storedDays().takeLast(365).mapNotNull { day -> read(day).takeIf { it.length() > 0 }?.let { BackupDay(day, it) } }
    }

    /**
     * Merges the days of a backup: each day is validated as EncryptedBackup does, and an event
     * whose EncryptedBackup.eventKey is already stored that day is skipped. Throws while the journal
     * is disabled. Returns the number of events added.
     */
    fun importApproved(days: List<BackupDay>): Int = synchronized(lock) {
        check(enabled)
        days.forEach { EncryptedBackup.validateEvents(it.events) }
        var added = 0
        for (day in days) {
            val events = read(day.day)
            val keys = (0 until events.length()).mapTo(mutableSetOf()) { EncryptedBackup.eventKey(events.getJSONObject(it)) }
            var changed = false
            for (i in 0 until day.events.length()) {
                val item = day.events.getJSONObject(i)
                if (keys.add(EncryptedBackup.eventKey(item))) {
                    events.put(item)
                    changed = true
                    added += 1
                }
            }
            if (changed) {
                EncryptedBackup.validateEvents(events)
                write(day.day, events)
            }
        }
        added
    }

    private fun fileOf(day: LocalDate) = File(directory, "$day.enc")

    private fun storedDays(): List<LocalDate> = directory.listFiles().orEmpty()
        .mapNotNull { file -> file.name.removeSuffix(".enc").takeIf { file.name.endsWith(".enc") }?.let { runCatching { LocalDate.parse(it) }.getOrNull() } }
        .sorted()

    private fun read(day: LocalDate): JSONArray {
        val plain = cipher.read(fileOf(day)) ?: return JSONArray()
        return try { JSONArray(String(plain, Charsets.UTF_8)) } finally { plain.fill(0) }
    }

    private fun write(day: LocalDate, events: JSONArray) = cipher.write(fileOf(day), events.toString().toByteArray(Charsets.UTF_8))

    private fun fits(events: JSONArray) =
        events.length() <= 50_000 && events.toString().toByteArray().size < 2_097_124
}
