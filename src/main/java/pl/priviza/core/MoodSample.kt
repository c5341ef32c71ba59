package pl.priviza.core

import java.util.UUID

/**
 * Construction throws on a non-UUID id or out-of-range time.
 */
data class MoodSample(val id: String, val time: Long, val mood: DeclaredMood) {
    init {
        UUID.fromString(id)
        // epoch millis before the year 10000 UTC
        require(time in 0 until 253_402_300_800_000L)
    }
}
