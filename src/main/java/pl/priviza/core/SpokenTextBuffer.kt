/*
 * Splits streamed tokens into speakable phrases: append grows a pending buffer and returns each
 * phrase it can cut off, and finish flushes the rest; both strip markdown marks.
 */
package pl.priviza.core

class SpokenTextBuffer {
    private val pending = StringBuilder()

    fun append(token: String): List<String> {
        pending.append(token)
        val phrases = mutableListOf<String>()
        while (true) {
            val text = pending.toString()
            val match = Regex("""[.!?]+[\s]+|[,;:]\s+""").findAll(text).firstOrNull { part ->
                val fragment = text.substring(0, part.range.last + 1).trim()
                val risky = Regex("""(?i)(?:\b(?:np|itd|itp|dr|prof|mgr)|\b[A-Z])\.$""").containsMatchIn(fragment)
                // Breaks after np., dr. or a lone letter are skipped; commas, semicolons and
                // colons split only once the fragment reaches 80 characters.
                !risky && (part.value.first() in ".!?" || fragment.length >= 80)
            }
            // Without a break, text over 240 characters is cut at the last space up to index 240.
            val end = match?.range?.last?.plus(1) ?: text.takeIf { it.length > 240 }?.let { value ->
                value.lastIndexOf(' ', 240).takeIf { it > 0 }
            } ?: break
            phrases += clean(text.substring(0, end))
            pending.delete(0, end)
        }
        return phrases.filter { it.isNotBlank() }
    }

    fun finish(): String = clean(pending.toString()).also { pending.clear() }

    private fun clean(text: String): String = text.replace(Regex("[*#`_]+"), "").trim()
}
