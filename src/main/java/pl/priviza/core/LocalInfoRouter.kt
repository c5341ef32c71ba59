/*
 * Answers a few Polish requests on the device by matching normalized text against fixed phrase
 * sets: exact time questions get a clock answer, and news requests yield a search phrase. Both
 * checks go through normalize, so every phrase in these sets must already be in its output form:
 * lowercase ASCII letters and digits with single spaces.
 */
package pl.priviza.core

import java.text.Normalizer
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Rozpoznaje lokalnie pytania o godzinę i zapytania o wiadomości. */
object LocalInfoRouter {
    /**
     * "Która godzina?" becomes "ktora godzina": NFD splits ó so its mark is removed, ł is mapped
     * by hand, and ? turns into a trimmed space.
     */
    fun normalize(text: String): String = Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "").replace('ł', 'l').replace(Regex("[^a-z0-9 ]"), " ")
        .replace(Regex("\\s+"), " ").trim()

    /** Sprawdza, czy tekst jest pytaniem o aktualną godzinę. */
    fun isTime(text: String) = normalize(text) in setOf(
        "ktora godzina",
        "ktora jest godzina",
        "jaka jest godzina",
        "podaj godzine",
        "powiedz ktora jest godzina",
        "ktora teraz jest godzina"
    )

    fun timeAnswer(now: ZonedDateTime = ZonedDateTime.now()): String =
        "Jest godzina ${now.format(DateTimeFormatter.ofPattern("HH:mm"))}, według zegara telefonu."

    /** Zwraca pustą frazę dla bieżących wiadomości, frazę dla wyszukiwania jawnego albo null. */
    fun newsQuery(text: String): String? {
        val value = normalize(text)
        if (value in setOf("aktualne wiadomosci", "najnowsze wiadomosci",
                "jakie sa najnowsze wiadomosci", "co nowego w wiadomosciach")) return ""
        val prefixes = listOf("sprawdz w internecie", "sprawdz w sieci",
            "poszukaj w internecie", "wyszukaj w internecie",
            "sprawdz aktualne informacje", "poszukaj aktualnych informacji")
        // A prefix matches only whole or followed by a space, so "sprawdz w internecie pogoda"
        // gives "pogoda" and the bare prefix gives "".
        val prefix = prefixes.firstOrNull { value == it || value.startsWith("$it ") }
        return prefix?.let { value.removePrefix(it).trim().take(200) }
    }
}
