/*
 * Maps a spoken Polish command to an adjusted copy of the current profile, or returns null when no
 * command matches.
 */
package pl.priviza.core

import java.util.Locale

object PersonalityCommands {
    /**
     * Trims, lowercases with Polish rules and drops trailing . ! ?, so "Mów krótko!" matches; each
     * phrase also accepts a diacritic-free spelling.
     */
    fun apply(text: String, current: PersonalityProfile): PersonalityProfile? =
        when (text.trim().lowercase(Locale.forLanguageTag("pl")).trimEnd('.', '!', '?')) {
            "mów rzeczowo", "mow rzeczowo" -> current.copy(style = ConversationStyle.FACTUAL)
            "mów spokojnie", "mow spokojnie" -> current.copy(style = ConversationStyle.CALM)
            "mów krótko", "mow krotko" -> current.copy(talkativeness = 0f)
            "bez żartów", "bez zartow" -> current.copy(humor = 0f)
            "nie chcę flirtu", "nie chce flirtu", "bez flirtu" -> current.copy(flirtConsent = false)
            else -> null
        }
}
