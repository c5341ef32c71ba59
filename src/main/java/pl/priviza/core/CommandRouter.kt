/*
 * Maps a phrase to a Command by exact match after normalization, returning null for anything else.
 */
package pl.priviza.core

import java.text.Normalizer

object CommandRouter {
    fun route(text: String): Command? {
        // Strips accents through NFD and mark removal, but ł does not decompose, so it is replaced
        // on its own; "Wyłącz  mikrofon!" becomes "wylacz mikrofon".
        val normalized = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace('ł', 'l')
            .replace(Regex("[^a-z0-9 ]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        // The whole phrase must match, so any extra word gives null.
        return when (normalized) {
            "stop", "zatrzymaj", "przestan", "cisza" -> Command.STOP
            "wylacz mikrofon" -> Command.MICROPHONE_OFF
            "wylacz kamere" -> Command.CAMERA_OFF
            "powtorz" -> Command.REPEAT
            "wznow", "wznow rozmowe" -> Command.RESUME
            "daj mi spokoj na 2 godziny", "daj mi spokoj na dwie godziny" -> Command.PAUSE_TWO_HOURS
            "zapomnij", "zapomnij to" -> Command.FORGET
            else -> null
        }
    }
}
