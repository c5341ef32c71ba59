/*
 * Turns one day's journal events into capped counts, then compares the last seven of fourteen
 * consecutive days with the seven before and writes the result as Polish text. Callers must build
 * each day with daily first and pass report exactly fourteen records in ascending day order.
 */
package pl.priviza.core

import java.time.LocalDate
import org.json.JSONArray

object InteractionTrendRules {
    fun daily(day: LocalDate, events: JSONArray): DailyInteractions {
        var inputs = 0
        var characters = 0L
        var read = 0L
        var reactions = 0
        for (i in 0 until events.length()) {
            val item = events.getJSONObject(i)
            when (item.getString("event")) {
                JournalEvent.USER_INPUT.name -> {
                    inputs += 1
                    // Each input adds at most 1200 characters, and a missing or negative value
                    // adds zero.
                    characters += item.optLong("characters", 0).coerceIn(0, 1_200)
                }
                // Each phrase adds at most ten minutes of speech time, and events with other names
                // are ignored.
                JournalEvent.SPEECH_PHRASE.name -> read += item.optLong("durationMs", 0).coerceIn(0, 600_000)
                JournalEvent.REACTION_POSITIVE.name, JournalEvent.REACTION_NEGATIVE.name -> reactions += 1
            }
        }
        return DailyInteractions(day, inputs, characters, read, reactions)
    }

    fun report(days: List<DailyInteractions>): InteractionTrends {
        // Throws IllegalArgumentException unless there are fourteen days, each exactly one day
        // after the one before.
        require(days.size == 14 && days.zipWithNext().all { (a, b) -> b.day == a.day.plusDays(1) })
        val previous = days.take(7)
        val current = days.takeLast(7)
        val previousInputs = previous.sumOf { it.inputs }
        val currentInputs = current.sumOf { it.inputs }
        val previousDays = previous.count { it.inputs > 0 }
        val currentDays = current.count { it.inputs > 0 }
        // Both weeks need at least four days with input and at least ten inputs, so a week with 12
        // inputs spread over three days gives the not-enough-data text.
        val enoughData = previousDays >= 4 && currentDays >= 4 && previousInputs >= 10 && currentInputs >= 10
        val comparison = if (!enoughData) {
            "Za mało zapisanych danych do porównania. Brak zdarzeń może oznaczać wyłączony dziennik; nie oznacza braku rozmów."
        } else "W ostatnich siedmiu zakończonych dniach zapisano $currentInputs wejść, w poprzednich siedmiu $previousInputs. Różnica: ${currentInputs - previousInputs}. To porównanie zapisów aplikacji, bez wniosków o zdrowiu, emocjach ani życiu poza aplikacją."
        return InteractionTrends(days, comparison)
    }
}
