/*
 * Picks a recent past event memory to ask the user about and words the question.
 */
package pl.priviza.core

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

object EventFollowUp {
    fun eligible(memory: Memory, today: LocalDate): Boolean {
        if (memory.private || memory.kind != MemoryKind.EVENT || memory.followUpOffered) return false
        val date = memory.eventDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return false
        // The window is the seven days before today. With today on the 10th, the 3rd through the
        // 9th qualify, while the 2nd and the 10th do not.
        return date < today && !date.isBefore(today.minusDays(7))
    }

    fun select(memories: List<Memory>, today: LocalDate): Memory? =
        memories
            .filter { eligible(it, today) }
            .sortedWith(compareByDescending<Memory> { it.eventDate }.thenBy { it.id })
            .firstOrNull()

    fun invitation(memory: Memory): String {
        // Throws if eventDate is null or unparseable, so pass only a memory that passed eligible.
        val displayDate =
            LocalDate.parse(requireNotNull(memory.eventDate))
                .format(DateTimeFormatter.ofPattern("d MMMM uuuu", Locale.forLanguageTag("pl")))
        return "Masz ochotę wrócić do wydarzenia zapisanego na $displayDate: ${memory.text.take(180)}? " +
            "Czy ten termin i opis są nadal poprawne? Możesz odmówić lub poprawić wpis w pamięci."
    }
}
