/*
 * Maps a user utterance to an engagement request by exact match of its normalized form against
 * fixed Polish phrases. For example, "Opowiedz żart!" normalizes to "opowiedz żart" and yields
 * JOKE, while anything unmatched returns null. Only jokes carry a topic, which is taken from
 * JokeTopic.from on the normalized text.
 */
package pl.priviza.core

object EngagementCommands {
    fun request(text: String): EngagementRequest? {
        val value = normalizeEngagement(text)
        val kind = when {
            value in setOf("opowiedz żart", "opowiedz zart", "kolejny żart", "inny żart", "powiedz żart") ||
                value.startsWith("opowiedz żart o ") -> EngagementKind.JOKE
            value in setOf("quiz", "zadaj pytanie quizowe", "zrób quiz", "kolejne pytanie quizowe") -> EngagementKind.QUIZ
            value in setOf("zagadka", "zadaj zagadkę", "opowiedz zagadkę", "kolejna zagadka") -> EngagementKind.RIDDLE
            value in setOf("zaproponuj temat rozmowy", "o czym porozmawiamy", "inny temat rozmowy") -> EngagementKind.TOPIC
            else -> return null
        }
        return EngagementRequest(kind, if (kind == EngagementKind.JOKE) JokeTopic.from(value) else null)
    }
}
