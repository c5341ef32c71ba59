/*
 * Serializes mood samples to a JSON array, validates them strictly on the way back, and summarizes
 * them by comparing two seven-day windows. Decoding accepts only what encode writes. The report
 * reduces the samples to one mood per local day before counting.
 */
package pl.priviza.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MoodHistoryCodec {
    fun encode(samples: List<MoodSample>) = JSONArray().apply {
        samples.forEach { put(JSONObject()
            .put("id", it.id)
            .put("time", it.time)
            .put("mood", it.mood.name))
        }
    }

    /**
     * Throws on more than 1000 entries, unknown keys, a non-UUID id, an out-of-range time, an
     * unknown mood name or a repeated id.
     */
    fun decode(array: JSONArray): List<MoodSample> {
        require(array.length() in 0..1000)
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            require(item.keys().asSequence().all { it in setOf("id", "time", "mood") })
            // also checks that the id parses as a UUID but keeps the original string.
            val id = item.getString("id").also(UUID::fromString)
            val time = item.getLong("time")
            // epoch millis before the year 10000 UTC
            require(time in 0 until 253_402_300_800_000L)
            val mood = DeclaredMood.valueOf(item.getString("mood"))
            MoodSample(id, time, mood)
        }.also { require(it.map(MoodSample::id).distinct().size == it.size) }
    }

    fun report(samples: List<MoodSample>, today: LocalDate, zone: ZoneId): MoodHistoryReport {
        // For each local date, the sample with the greatest time wins, and equal times fall back
        // to the larger id.
        val latest = samples.groupBy { Instant.ofEpochMilli(it.time).atZone(zone).toLocalDate() }
            .mapValues { (_, daySamples) -> daySamples.maxWith(compareBy(MoodSample::time, MoodSample::id)).mood }
        // Covers days 14 to 8 before today, oldest first, and today is never counted; with today
        // the 15th, first covers the 1st to 7th.
        val first = (14 downTo 8).mapNotNull { latest[today.minusDays(it.toLong())] }
        val second = (7 downTo 1).mapNotNull { latest[today.minusDays(it.toLong())] }
        // Each week needs at least four declared days, or the report is only a short notice.
        if (first.size < 4 || second.size < 4) return MoodHistoryReport("Za mało dni z deklaracjami do porównania. Brak wpisu nie oznacza żadnego konkretnego samopoczucia.", first.size + second.size)
        val summary = DeclaredMood.entries.joinToString(". ") { mood ->
            "${mood.label}: wcześniej ${first.count { it == mood }} z ${first.size} dni, ostatnio ${second.count { it == mood }} z ${second.size} dni"
        }
        return MoodHistoryReport(
            "Porównanie dwóch ostatnich zakończonych tygodni, tylko ostatnia deklaracja każdego dnia. $summary. To zapis Twoich deklaracji, nie ocena zdrowia, diagnoza ani ciągły pomiar nastroju.",
            first.size + second.size
        )
    }
}
