/*
 * Turns a Polish phrase, made of a day marker followed by free text, into an EventProposal dated
 * relative to a caller-supplied today. It returns null when the input does not fit.
 */
package pl.priviza.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object EventDates {
    fun parse(input: String, today: LocalDate): EventProposal? {
        // An optional leading remember verb, written with or without the diacritic, is stripped
        // before matching.
        val cleaned =
            input
                .trim()
                .replaceFirst(Regex("^(zapamiętaj|zapamietaj)\\s+", RegexOption.IGNORE_CASE), "")
        // The whole string must be a marker, then whitespace, then text; anything else returns
        // null.
        val match =
            Regex(
                "^(dzisiaj|dziś|jutro|w poniedziałek|we wtorek|w środę|w czwartek|w piątek|w sobotę|" +
                    "w niedzielę|[0-9]{4}-[0-9]{2}-[0-9]{2})\\s+(.+)$",
                RegexOption.IGNORE_CASE,
            ).matchEntire(cleaned) ?: return null
        val polish = Locale.forLanguageTag("pl")
        val marker = match.groupValues[1].lowercase(polish)
        val date =
            when (marker) {
                "dzisiaj", "dziś" -> today
                "jutro" -> today.plusDays(1)
                else -> {
                    val weekday =
                        mapOf(
                            "w poniedziałek" to DayOfWeek.MONDAY,
                            "we wtorek" to DayOfWeek.TUESDAY,
                            "w środę" to DayOfWeek.WEDNESDAY,
                            "w czwartek" to DayOfWeek.THURSDAY,
                            "w piątek" to DayOfWeek.FRIDAY,
                            "w sobotę" to DayOfWeek.SATURDAY,
                            "w niedzielę" to DayOfWeek.SUNDAY,
                        )[marker]
                    // nextOrSame keeps today when the weekday matches: on a Wednesday, "w środę"
                    // is today and "w piątek" is two days later. Other markers are ISO dates, and
                    // an impossible one such as 2023-02-30 fails to parse and returns null.
                    weekday?.let { today.with(TemporalAdjusters.nextOrSame(it)) }
                        ?: runCatching { LocalDate.parse(marker) }.getOrNull()
                        ?: return null
                }
            }
        val text = match.groupValues[2].trim()
        // Text that is blank after trimming, or longer than 1200 characters, is rejected.
        return if (text.isBlank() || text.length > 1_200) null else EventProposal(text, date)
    }
}
