/*
 * Encrypts, decrypts and validates JSON backup archives. seal derives an AES-256 key from the
 * password with PBKDF2 over a fresh random salt, then writes magic, salt, nonce and the GCM
 * ciphertext with its tag; open reverses this from the same fixed offsets. encode builds the
 * plaintext JSON from memories, profile, speech rate, journal days and mood samples. decode
 * rebuilds a BackupArchive only after checking nesting depth, counts, ranges, enum names and
 * uniqueness, so a malformed field throws rather than being skipped. Export runs encode then seal,
 * and import runs readBounded, open, then decode.
 */
package pl.priviza.core

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** Authenticated backup encryption built on the Java cryptography provider. */
object EncryptedBackup {
    /**
     * Eight ASCII bytes that start every sealed file; open rejects input whose first eight bytes
     * differ.
     */
    private val magic = "AICBK001".toByteArray(Charsets.US_ASCII)
    const val MAX_BYTES = 64 * 1024 * 1024
    /**
     * PBKDF2 iteration count; seal and open must use the same value, or the derived key differs
     * and decryption fails.
     */
    private const val ROUNDS = 600_000

    /**
     * Derives a 32-byte key; passwords shorter than 12 or longer than 256 characters throw
     * IllegalArgumentException. clearPassword wipes only the spec's copy, not the caller's array.
     */
    private fun key(password: CharArray, salt: ByteArray): ByteArray {
        require(password.size in 12..256)
        val spec = PBEKeySpec(password, salt, ROUNDS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun seal(plain: ByteArray, password: CharArray): ByteArray {
        require(plain.size in 1..MAX_BYTES)
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        // The 36-byte header (8 magic + 16 salt + 12 nonce) is stored in clear and is also
        // authenticated as AAD, so changing any header byte makes open fail the tag check.
        val header = magic + salt + nonce
        val aesKey = key(password, salt)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(header)
            header + cipher.doFinal(plain)
        } finally {
            // Zero the derived key whether encryption succeeds or throws.
            aesKey.fill(0)
        }
    }

    fun open(bytes: ByteArray, password: CharArray): ByteArray {
        // The bounds follow from the layout: 36 header bytes plus a 16-byte GCM tag give 52 bytes
        // of overhead, so one plaintext byte yields 53 bytes and MAX_BYTES of plaintext yields
        // MAX_BYTES + 52.
        require(bytes.size in 53..(MAX_BYTES + 52) && bytes.copyOfRange(0, 8).contentEquals(magic))
        val header = bytes.copyOfRange(0, 36)
        val aesKey = key(password, bytes.copyOfRange(8, 24))
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(aesKey, "AES"),
                GCMParameterSpec(128, bytes.copyOfRange(24, 36)),
            )
            cipher.updateAAD(header)
            // Ciphertext and tag start at offset 36; a wrong password or an altered byte throws
            // AEADBadTagException here instead of returning data.
            cipher.doFinal(bytes, 36, bytes.size - 36)
        } finally {
            aesKey.fill(0)
        }
    }

    /** Read at most MAX_BYTES + 52 bytes so malformed input cannot exhaust memory. */
    fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        try {
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                // Throws once the running total would pass the largest valid sealed size; the
                // stream is not closed here, so the caller owns it.
                require(output.size() + n <= MAX_BYTES + 52)
                output.write(buffer, 0, n)
            }
        } finally {
            buffer.fill(0)
        }
        return output.toByteArray()
    }

    fun encode(
        memoriesJson: JSONObject,
        profile: PersonalityProfile,
        rate: Float,
        days: List<BackupDay>,
        moods: List<MoodSample> = emptyList(),
    ): ByteArray {
        // At most 365 journal days, the same limit decode enforces.
        require(days.size <= 365)
        val root = JSONObject()
            .put("format", "PriviZa")
            .put("schema", 2)
            .put("createdAt", Instant.now().toString())
            .put("memories", memoriesJson.getJSONArray("memories"))
            .put("profile", JSONObject()
                .put("style", profile.style.name)
                .put("humor", profile.humor)
                .put("talkativeness", profile.talkativeness)
                .put("initiative", profile.initiative)
                .put("speechRate", rate))
            .put("moodHistory", MoodHistoryCodec.encode(moods))
        val archive = JSONArray()
        days.forEach { archive.put(JSONObject().put("day", it.day.toString()).put("events", it.events)) }
        root.put("journal", archive)
        // The encoded text is UTF-8, and the size check keeps the result within what seal accepts.
        return root.toString().toByteArray().also { require(it.size <= MAX_BYTES) }
    }

    fun decode(plain: ByteArray): BackupArchive {
        require(plain.size <= MAX_BYTES)
        // Nesting is checked on the raw bytes before JSONObject parses, so deeply nested input is
        // rejected without recursing into it.
        checkDepth(plain)
        val root = JSONObject(String(plain))
        // Schema 1 archives have no moodHistory, and both versions are accepted.
        require(root.getString("format") == "PriviZa" && root.getInt("schema") in 1..2)

        val memoryArray = root.getJSONArray("memories")
        require(memoryArray.length() <= 200)
        val memories = (0 until memoryArray.length()).map {
            val o = memoryArray.getJSONObject(it)
            val id = o.getString("id")
            // Called only to validate the id format; the original string is what gets stored.
            UUID.fromString(id)
            val text = o.getString("text")
            require(text.isNotBlank() && text.length <= 1200)
            val createdAt = o.getLong("createdAt")
            require(createdAt >= 0)
            val kind = MemoryKind.valueOf(o.getString("kind"))
            // eventDate must be a valid ISO date and is allowed only on EVENT memories; a date on
            // any other kind throws.
            val eventDate = if (o.isNull("eventDate")) null else o.getString("eventDate").also { value ->
                LocalDate.parse(value)
                require(kind == MemoryKind.EVENT)
            }
            val private = o.getBoolean("private")
            val offered = o.optBoolean("followUpOffered", false)
            Memory(id, text, createdAt, private, kind, eventDate, offered)
        }
        // Duplicate memory ids reject the whole archive.
        require(memories.map(Memory::id).distinct().size == memories.size)

        val profileObject = root.getJSONObject("profile")
        // Humor, talkativeness and initiative must each be finite and within 0 to 1; NaN fails
        // isFinite.
        fun slider(name: String) = profileObject.getDouble(name).toFloat().also {
            require(it.isFinite() && it in 0f..1f)
        }
        val profile = PersonalityProfile(
            style = ConversationStyle.valueOf(profileObject.getString("style")),
            humor = slider("humor"),
            talkativeness = slider("talkativeness"),
            initiative = slider("initiative"),
            // Both flags are always restored as false.
            adult = false,
            flirtConsent = false,
        )
        val rate = profileObject.getDouble("speechRate").toFloat()
        // Speech rate is restricted to 0.8–1.1, a narrower range than the sliders.
        require(rate.isFinite() && rate in 0.8f..1.1f)
        val archive = root.getJSONArray("journal")
        require(archive.length() <= 365)
        val days = (0 until archive.length()).map {
            val o = archive.getJSONObject(it)
            val day = LocalDate.parse(o.getString("day"))
            val events = o.getJSONArray("events")
            validateEvents(events)
            BackupDay(day, events)
        }
        // Each calendar day may appear only once in the journal.
        require(days.map(BackupDay::day).distinct().size == days.size)
        val moods = if (root.getInt("schema") == 2) {
            MoodHistoryCodec.decode(root.getJSONArray("moodHistory"))
        } else {
            emptyList()
        }
        return BackupArchive(memories, profile, rate, days, moods)
    }

    /**
     * Scans the bytes as a small state machine: a quote (0x22) toggles string mode, a backslash
     * (0x5C) skips the next string byte, and brackets outside strings change depth. For
     * [{"a":"]"}] depth goes 1, then 2, ignores the quoted bracket, then drops to 1 and 0. A
     * thirteenth open level, an unmatched close or an unclosed string throws.
     */
    private fun checkDepth(plain: ByteArray) {
        var depth = 0
        var inString = false
        var escaped = false
        for (byte in plain) {
            val c = byte.toInt() and 0xFF
            if (inString) {
                when {
                    escaped -> escaped = false
                    c == 0x5C -> escaped = true
                    c == 0x22 -> inString = false
                }
                continue
            }
            when (c) {
                0x22 -> inString = true
                0x5B, 0x7B -> require(++depth <= 12)
                0x5D, 0x7D -> {
                    require(--depth >= 0)
                }
            }
        }
        require(depth == 0 && !inString)
    }

    /**
     * Builds a text key from all nine event fields joined by the 0x1F unit separator. The time is
     * reparsed and reprinted, so equal instants written differently yield one key, and a null
     * command or initiativeReason becomes an empty string.
     */
    fun eventKey(value: JSONObject): String = listOf<Any>(
        Instant.parse(value.getString("time")).toString(),
        value.getString("event"),
        value.getString("model"),
        value.getString("voice"),
        value.getString("state"),
        value.getLong("durationMs"),
        value.getLong("characters"),
        if (value.isNull("command")) "" else value.getString("command"),
        if (value.isNull("initiativeReason")) "" else value.getString("initiativeReason"),
    ).joinToString("\u001f")

    fun validateEvents(events: JSONArray) {
        // Caps the serialized size and the event count of one day before any single event is
        // checked.
        require(events.toString().toByteArray().size < 2_097_124 && events.length() <= 50_000)
        for (i in 0 until events.length()) {
            val o = events.getJSONObject(i)
            // Any key outside the nine known fields rejects the event; a missing required field
            // throws from its getter.
            require(o.keys().asSequence().all { it in setOf(
                "time", "event", "model", "voice", "state", "durationMs",
                "characters", "command", "initiativeReason",
            ) })
            // These calls only validate: Instant.parse and each valueOf throw on unknown text.
            Instant.parse(o.getString("time"))
            JournalEvent.valueOf(o.getString("event"))
            ConversationState.valueOf(o.getString("state"))
            require(o.getString("model") in setOf("0.6B", "1.7B", "4B Instruct", "Bielik 1.5B", "Qwen3.5 2B"))
            require(o.getString("voice") in setOf("gosia", "mc_speech"))
            // Duration may be at most 86,400,000 ms, which is one day, and characters at most
            // 12,000.
            require(o.getLong("durationMs") in 0..86_400_000L && o.getLong("characters") in 0..12_000L)
            if (!o.isNull("command")) Command.valueOf(o.getString("command"))
            if (!o.isNull("initiativeReason")) InitiativeReason.valueOf(o.getString("initiativeReason"))
        }
    }
}
