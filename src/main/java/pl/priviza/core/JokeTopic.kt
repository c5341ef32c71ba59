/*
 * Picks a joke topic from free text after passing it through normalizeEngagement. The first topic
 * in declaration order with a stem contained in that text wins, so text matching both programmer
 * and work stems gets PROGRAMMERS; no match gives null.
 */
package pl.priviza.core

enum class JokeTopic(val label: String, val stems: List<String>) {
    PROGRAMMERS("programiści", listOf("programist", "programiśc", "programowan", "debug", "kompilator")),
    ANIMALS("zwierzęta", listOf("zwierz", "kot", "psa", "pies", "krow", "kacz")),
    SCHOOL("szkoła", listOf("szkoł", "uczeń", "uczni", "nauczyciel", "lekcj")),
    WORK("praca", listOf("prac", "szef", "biur", "zawod")),
    WORDPLAY("gry słowne", listOf("słown", "język", "kalambur"));

    companion object {
        fun from(text: String): JokeTopic? {
            val normalized = normalizeEngagement(text)
            return entries.firstOrNull { topic -> topic.stems.any(normalized::contains) }
        }
    }
}
