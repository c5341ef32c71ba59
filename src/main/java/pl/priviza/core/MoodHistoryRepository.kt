package pl.priviza.core

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * Explicit mood declarations in one sealed file under filesDir (MoodHistoryCodec's JSON), kept for
 * at most 180 days and 1000 entries. Recording needs consent; listing, deletion and restoring a
 * backup the user selected do not.
 */
class MoodHistoryRepository(context: Context, name: String) {
    private val file = File(context.filesDir, "$name.enc")
    private val settings = context.getSharedPreferences("$name-consent", Context.MODE_PRIVATE)
    private val cipher = KeystoreCipher("priviza.$name")
    private val lock = Any()
    private val writes = AtomicLong()

    val enabled: Boolean get() = settings.getBoolean("enabled", false)

    fun setEnabled(value: Boolean) {
        check(settings.edit().putBoolean("enabled", value).commit())
    }

    /**
     * A record() that started before this call writes nothing. Does not wait for the file.
     */
    fun invalidateWrites() {
        writes.incrementAndGet()
    }

    /**
     * False, with nothing written, while disabled or after invalidateWrites. Throws for a sample
     * dated in the future or outside the retention window (the phone's clock is off) or a known id.
     */
    fun record(sample: MoodSample): Boolean {
        val generation = writes.get()
        synchronized(lock) {
            if (!enabled || generation != writes.get()) return false
            val now = System.currentTimeMillis()
            check(sample.time in now - RETENTION_MS..now + 60_000L)
            val stored = read()
            require(stored.none { it.id == sample.id })
            write(kept(stored + sample, now))
        }
        return true
    }

    /** Oldest first. */
    fun list(): List<MoodSample> = synchronized(lock) { read().sortedWith(compareBy(MoodSample::time, MoodSample::id)) }

    fun delete(id: String): Unit = synchronized(lock) {
        val stored = read()
        if (stored.any { it.id == id }) write(stored.filter { it.id != id })
    }

    /**
     * Switches recording off, then deletes the file and its key.
     */
    fun clear(): Unit = synchronized(lock) {
        setEnabled(false)
        writes.incrementAndGet()
        File(file.path + ".tmp").delete()
        check(!file.exists() || file.delete())
        cipher.deleteKey()
    }

    /**
     * Adds restored samples whose id is new, under the same retention. Returns how many stayed.
     */
    fun importApproved(samples: List<MoodSample>): Int = synchronized(lock) {
        val stored = read()
        val known = stored.mapTo(mutableSetOf()) { it.id }
        val fresh = samples.filter { known.add(it.id) }
        if (fresh.isEmpty()) return 0
        val result = kept(stored + fresh, System.currentTimeMillis())
        write(result)
        fresh.count { it in result }
    }

    private fun kept(samples: List<MoodSample>, now: Long) =
        samples.filter { it.time >= now - RETENTION_MS }.sortedWith(compareBy(MoodSample::time, MoodSample::id)).takeLast(1_000)

    private fun read(): List<MoodSample> {
        val plain = cipher.read(file) ?: return emptyList()
        return try { MoodHistoryCodec.decode(org.json.JSONArray(String(plain, Charsets.UTF_8))) } finally { plain.fill(0) }
    }

    private fun write(samples: List<MoodSample>) = cipher.write(file, MoodHistoryCodec.encode(samples).toString().toByteArray(Charsets.UTF_8))

    private companion object {
        const val RETENTION_MS = 180L * 86_400_000L
    }
}
