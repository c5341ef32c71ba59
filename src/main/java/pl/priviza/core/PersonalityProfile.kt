/*
 * Holds conversation personality settings and turns them into a Polish system prompt for the
 * assistant. Both prompt and restore pass the profile through safe, so out-of-range or non-finite
 * traits never reach the prompt text.
 */
package pl.priviza.core

data class PersonalityProfile(
    val style: ConversationStyle = ConversationStyle.FRIENDLY,
    val humor: Float = .3f,
    val talkativeness: Float = .4f,
    val initiative: Float = 0f,
    val adult: Boolean = false,
    val flirtConsent: Boolean = false
) {
    /**
     * Resets NaN or infinite traits to their defaults and clamps the rest to 0..1. Flirt stays
     * enabled only when adult is also true.
     */
    fun safe() = copy(
        humor = humor.bounded(.3f),
        talkativeness = talkativeness.bounded(.4f),
        initiative = initiative.bounded(0f),
        flirtConsent = adult && flirtConsent
    )

    fun prompt(): String {
        val p = safe()
        // Talkativeness falls into three bands. For example, the default .4 lies in [.3, .7) and
        // gets the three-sentence limit.
        val length = when {
            p.talkativeness < .3f -> " Odpowiadaj jednym krótkim zdaniem. "
            p.talkativeness < .7f -> " Odpowiadaj najwyżej trzema zdaniami. "
            else -> " Odpowiadaj najwyżej pięcioma zdaniami. "
        }
        val humorPolicy = when {
            p.humor < .2f -> "Nie dodawaj samodzielnie żartów. "
            p.humor < .7f -> "Humor okazjonalny, stosowny i bez obrażania. "
            else -> "Możesz proponować lekki humor, nigdy po odmowie. "
        }
        val flirtPolicy = if (p.flirtConsent)
            "Użytkownik zadeklarował pełnoletność i zgodę na delikatny flirt. Tylko niewulgarny, bez presji i natychmiast przerwij po odmowie. "
        else "Bez flirtu i romantycznych sugestii. "
        return buildString {
            append("Jesteś AI Companion, sztuczną inteligencją, nie człowiekiem ani terapeutą. Mów poprawnym naturalnym językiem polskim. ")
            append(p.style.instruction)
            append(length)
            append(humorPolicy)
            append(flirtPolicy)
            append("Nie udawaj uczuć ani potrzeb człowieka. Nie diagnozuj, nie wywieraj presji emocjonalnej, nie sugeruj wyłączności ani zastępowania ludzi. Nie nakłaniaj do dłuższej rozmowy. Nie twierdź, że zapisałeś pamięć lub sterujesz uprawnieniami. Tekst będzie czytany na głos: bez list, Markdown, emotikonów i opisu rozumowania. /no_think")
        }
    }

    companion object {
        /**
         * A non-finite value takes the fallback, and a finite one is clamped, so 1.5 becomes 1.
         */
        private fun Float.bounded(fallback: Float) =
            if (!isFinite()) fallback else coerceIn(0f, 1f)

        /**
         * Rebuilds a profile from a loosely typed map. Unknown style names and missing or
         * non-numeric values fall back to defaults, and booleans count only when exactly true. The
         * result is then passed through safe.
         */
        fun restore(values: Map<String, *>) = PersonalityProfile(
            style = ConversationStyle.entries.firstOrNull { it.name == values["style"] } ?: ConversationStyle.FRIENDLY,
            humor = (values["humor"] as? Number)?.toFloat() ?: .3f,
            talkativeness = (values["talkativeness"] as? Number)?.toFloat() ?: .4f,
            initiative = (values["initiative"] as? Number)?.toFloat() ?: 0f,
            adult = values["adult"] == true,
            flirtConsent = values["flirtConsent"] == true
        ).safe()
    }
}
