/*
 * Recognizes fixed Polish phrases as mood commands or declared moods. Both lookups normalize the
 * input first and then require an exact match against fixed lists, so any other text returns null.
 */
package pl.priviza.core

import java.util.Locale

object MoodCommands {
    /**
     * Example: "  Czuję stres!! " is trimmed, lowercased with Polish rules and stripped of
     * trailing punctuation, becoming "czuję stres".
     */
    private fun normalize(text: String): String =
        text.trim().lowercase(Locale.forLanguageTag("pl")).trimEnd('.', '!', '?')

    /**
     * Some commands also accept the unaccented spelling.
     */
    fun action(text: String): MoodAction? = when (normalize(text)) {
        "uwzględniaj podany nastrój", "uwzgledniaj podany nastroj" -> MoodAction.ENABLE
        "wyłącz kontekst nastroju", "nie oceniaj mojego nastroju", "nie analizuj mojego nastroju" -> MoodAction.DISABLE
        "usuń mój nastrój", "usun moj nastroj", "zapomnij mój nastrój" -> MoodAction.CLEAR
        else -> null
    }

    /**
     * No unaccented variants are listed here, so "czuje stres" returns null.
     */
    fun declaration(text: String): DeclaredMood? = when (normalize(text)) {
        "jestem zmęczona", "jestem zmęczony", "czuję zmęczenie" -> DeclaredMood.TIRED
        "jest mi smutno", "czuję smutek", "czuję się smutna", "czuję się smutny" -> DeclaredMood.SAD
        "jest mi wesoło", "czuję radość", "jestem szczęśliwa", "jestem szczęśliwy" -> DeclaredMood.HAPPY
        "jestem zestresowana", "jestem zestresowany", "czuję stres" -> DeclaredMood.STRESSED
        "czuję spokój", "jestem spokojna", "jestem spokojny" -> DeclaredMood.CALM
        else -> null
    }
}
