package pl.priviza.core

object MemoryCommands {
    /**
     * Whole phrases only, after normalizeEngagement, so "Tak, zapisz!" matches "tak zapisz".
     */
    fun action(text: String): MemoryAction? = when (normalizeEngagement(text)) {
        "tak zapisz", "tak zapisz to", "zapisz", "zapisz to", "tak" -> MemoryAction.Confirm
        "nie zapisuj", "nie zapisuj tego", "nie zapamiętuj", "nie" -> MemoryAction.Deny
        "wyłącz pamięć", "wylacz pamiec", "nie zapamiętuj niczego" -> MemoryAction.Pause
        "włącz pamięć", "wlacz pamiec" -> MemoryAction.Resume
        "usuń wszystkie wspomnienia", "usun wszystkie wspomnienia", "zapomnij wszystko", "wyczyść pamięć" -> MemoryAction.Clear
        "co o mnie wiesz", "co pamiętasz", "co pamietasz", "pokaż wspomnienia", "jakie masz wspomnienia" -> MemoryAction.List
        else -> null
    }

    /**
     * "Zapamiętaj, że lubię herbatę" proposes "lubię herbatę". Returns null without the leading
     * word, for blank text, or for text over 1200 characters, the limit of a stored entry.
     */
    fun proposal(text: String): String? {
        val match = Regex("^(zapamiętaj|zapamietaj)[\\s,:]+(że\\s+|ze\\s+)?(.+)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .matchEntire(text.trim()) ?: return null
        val value = match.groupValues[3].trim()
        return if (value.isBlank() || value.length > 1_200) null else value
    }
}
