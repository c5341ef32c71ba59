/*
 * Maps an utterance to an InitiativeAction by exact comparison of its normalizeEngagement form
 * against fixed Polish phrases, including spellings without diacritics. A longer sentence that
 * merely contains a phrase yields null, so each phrase literal must already be in normalised form.
 */
package pl.priviza.core

object InitiativeCommands {
    /**
     * Whole phrases only, after normalizeEngagement.
     */
    fun action(text: String): InitiativeAction? = when (normalizeEngagement(text)) {
        "włącz inicjatywy", "wlacz inicjatywy", "możesz zaczynać rozmowy", "możesz mnie zagadywać" -> InitiativeAction.ENABLE
        "wyłącz inicjatywy", "wylacz inicjatywy" -> InitiativeAction.DISABLE
        "jestem dostępny", "jestem dostępna", "jestem dostepny", "jestem dostepna", "mam czas" -> InitiativeAction.AVAILABLE
        "jestem zajęty", "jestem zajęta", "jestem zajety", "jestem zajeta", "nie teraz" -> InitiativeAction.BUSY
        "nie zaczynaj rozmów", "nie zagaduj mnie", "nie odzywaj się pierwszy", "nie odzywaj się pierwsza" -> InitiativeAction.REFUSE
        else -> null
    }
}
