package pl.priviza.core

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Approved memories in one file under filesDir, sealed with AES-256-GCM under an Android Keystore
 * key; the consent flag lives in private settings. Listing, export and deletion work while memory
 * is disabled (the user's rights to see, export and erase), every write of new content needs
 * consent. Embeddings are kept in the same sealed file, bound to the text they were computed from.
 */
class EncryptedMemoryRepository(context: Context, name: String) {
    private val file = File(context.filesDir, "$name.enc")
    private val settings = context.getSharedPreferences("$name-consent", Context.MODE_PRIVATE)
    private val cipher = KeystoreCipher("priviza.$name")
    private val lock = Any()

    val enabled: Boolean get() = settings.getBoolean("enabled", false)

    fun setEnabled(value: Boolean) {
        check(settings.edit().putBoolean("enabled", value).commit())
    }

    fun list(): List<Memory> = synchronized(lock) { read().memories.sortedWith(CreatedAtDescendingComparator()) }

    /**
     * The newest approved non-private entries, for the prompt; none while memory is disabled.
     */
    fun context(): List<Memory> = synchronized(lock) {
        if (!enabled) return emptyList()
        read().memories.filter { !it.private }.sortedWith(CreatedAtDescendingComparator()).take(CONTEXT_SIZE)
    }

    /**
     * Throws when memory is disabled, the entry breaks the backup's rules, its id is taken or the
     * store already holds 200 entries (the most a backup restores).
     */
    fun save(memory: Memory): Unit = synchronized(lock) {
        check(enabled)
        validate(memory)
        val state = read()
        require(state.memories.none { it.id == memory.id })
        check(state.memories.size < MAX_ENTRIES)
        write(state.copy(memories = state.memories + memory))
    }

    fun delete(id: String): Unit = synchronized(lock) {
        val state = read()
        if (state.memories.none { it.id == id } && !state.vectors.containsKey(id)) return
        write(Store(state.memories.filter { it.id != id }, state.vectors - id))
    }

    /**
     * Removes the file and forgets its key; the consent setting is left as it is.
     */
    fun clear(): Unit = synchronized(lock) {
        File(file.path + ".tmp").delete()
        check(!file.exists() || file.delete())
        cipher.deleteKey()
    }

    /**
     * Plain JSON in the shape EncryptedBackup.encode and decode use.
     */
    fun export(): String = synchronized(lock) {
        val array = JSONArray()
        read().memories.sortedWith(CreatedAtDescendingComparator()).forEach { array.put(toJson(it)) }
        JSONObject().put("memories", array).toString()
    }

    /**
     * Replaces the stored entry only while it still equals old; the replacement keeps old's id and
     * its vector is dropped, because it was computed from the old text.
     */
    fun replaceApproved(old: Memory, new: Memory): Boolean = synchronized(lock) {
        if (!enabled || new.id != old.id) return false
        validate(new)
        val state = read()
        if (state.memories.none { it == old }) return false
        write(Store(state.memories.map { if (it.id == old.id) new else it }, state.vectors - old.id))
        true
    }

    /**
     * Adds the entries that are new: one with a stored id, or with the same text, kind and date as
     * a stored or earlier imported entry, is skipped. All or nothing; returns the number added.
     */
    fun importApproved(entries: List<Memory>): Int = synchronized(lock) {
        check(enabled)
        entries.forEach(::validate)
        val state = read()
        val added = mutableListOf<Memory>()
        for (entry in entries) {
            val known = state.memories + added
            if (known.any { it.id == entry.id || (it.text == entry.text && it.kind == entry.kind && it.eventDate == entry.eventDate) }) continue
            added += entry
        }
        if (added.isEmpty()) return 0
        check(state.memories.size + added.size <= MAX_ENTRIES)
        write(state.copy(memories = state.memories + added))
        added.size
    }

    /**
     * Non-private entries with the vector saved for their current text, or null; empty while
     * memory is disabled.
     */
    fun semanticSnapshot(): List<IndexedMemory> = synchronized(lock) {
        if (!enabled) return emptyList()
        val state = read()
        state.memories.filter { !it.private }.map { memory ->
            IndexedMemory(memory, state.vectors[memory.id]?.takeIf { it.text == digest(memory.text) }?.values)
        }
    }

    /**
     * Saves only while memory is enabled, the entry is stored unchanged and stillValid, asked at
     * write time, holds. Returns whether it was saved.
     */
    fun saveEmbedding(memory: Memory, vector: FloatArray, modelSha256: String, stillValid: () -> Boolean): Boolean = synchronized(lock) {
        if (!enabled || memory.private || vector.isEmpty() || !vector.all { it.isFinite() }) return false
        val state = read()
        if (state.memories.none { it == memory } || !stillValid()) return false
        write(state.copy(vectors = state.vectors + (memory.id to Vector(modelSha256, digest(memory.text), vector.copyOf()))))
        true
    }

    fun clearEmbeddings(): Unit = synchronized(lock) {
        val state = read()
        if (state.vectors.isNotEmpty()) write(state.copy(vectors = emptyMap()))
    }

    /**
     * Marks an event as offered before it is spoken, so it is offered once. False when memory is
     * disabled, the entry changed or it is not eligible today.
     */
    fun reserveFollowUp(memory: Memory, today: LocalDate): Boolean = synchronized(lock) {
        if (!enabled || !EventFollowUp.eligible(memory, today)) return false
        val state = read()
        if (state.memories.none { it == memory }) return false
        write(state.copy(memories = state.memories.map { if (it == memory) it.copy(followUpOffered = true) else it }))
        true
    }

    private class Vector(val model: String, val text: String, val values: FloatArray)

    private data class Store(val memories: List<Memory>, val vectors: Map<String, Vector>)

    private fun read(): Store {
        val plain = cipher.read(file) ?: return Store(emptyList(), emptyMap())
        try {
            val root = JSONObject(String(plain, Charsets.UTF_8))
            val array = root.getJSONArray("memories")
            val memories = (0 until array.length()).map { index ->
                val o = array.getJSONObject(index)
                Memory(
                    o.getString("id"), o.getString("text"), o.getLong("createdAt"), o.getBoolean("private"),
                    MemoryKind.valueOf(o.getString("kind")), if (o.isNull("eventDate")) null else o.getString("eventDate"),
                    o.optBoolean("followUpOffered", false),
                )
            }
            val vectorObject = root.optJSONObject("vectors") ?: JSONObject()
            val vectors = vectorObject.keys().asSequence().associateWith { id ->
                val v = vectorObject.getJSONObject(id)
                val values = v.getJSONArray("values")
                Vector(v.getString("model"), v.getString("text"), FloatArray(values.length()) { values.getDouble(it).toFloat() })
            }
            return Store(memories, vectors)
        } finally {
            plain.fill(0)
        }
    }

    private fun write(state: Store) {
        val vectors = JSONObject()
        state.vectors.forEach { (id, v) ->
            val values = JSONArray()
            v.values.forEach { values.put(it.toDouble()) }
            vectors.put(id, JSONObject().put("model", v.model).put("text", v.text).put("values", values))
        }
        val memories = JSONArray()
        state.memories.forEach { memories.put(toJson(it)) }
        cipher.write(file, JSONObject().put("memories", memories).put("vectors", vectors).toString().toByteArray(Charsets.UTF_8))
    }

    private fun toJson(memory: Memory) = JSONObject()
        .put("id", memory.id)
        .put("text", memory.text)
        .put("createdAt", memory.createdAt)
        .put("private", memory.private)
        .put("kind", memory.kind.name)
        .put("eventDate", memory.eventDate ?: JSONObject.NULL)
        .put("followUpOffered", memory.followUpOffered)

    /**
     * The rules EncryptedBackup.decode applies, so every stored entry can be restored from a backup.
     */
    private fun validate(memory: Memory) {
        UUID.fromString(memory.id)
        require(memory.text.isNotBlank() && memory.text.length <= 1_200 && memory.createdAt >= 0)
        memory.eventDate?.let {
            LocalDate.parse(it)
            require(memory.kind == MemoryKind.EVENT)
        }
    }

    private fun digest(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val CONTEXT_SIZE = 5
        const val MAX_ENTRIES = 200
    }
}
