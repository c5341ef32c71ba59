/*
 * Lowercases with the Polish locale, turns punctuation into spaces, collapses whitespace and
 * trims.
 */
package pl.priviza.core

import java.util.Locale

fun normalizeEngagement(text: String): String = text.trim().lowercase(Locale.forLanguageTag("pl"))
    .replace(Regex("[^\\p{L}\\p{N} ]"), " ")
    .replace(Regex("\\s+"), " ")
    .trim()
