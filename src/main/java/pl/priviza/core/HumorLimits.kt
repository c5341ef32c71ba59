/*
 * Holds joke restrictions read from the user's preference memories and checks text against them.
 * approved parses each memory with preference and combines the results with merge.
 */
package pl.priviza.core

data class HumorLimits(
    val allowJokes: Boolean = true,
    val blocked: Set<JokeTopic> = emptySet(),
    val otherTopics: Set<String> = emptySet(),
) {
    /**
     * Merging only tightens limits: jokes stay allowed only if both sides allow them, and the
     * topic sets are unioned.
     */
    fun merge(other: HumorLimits) =
        HumorLimits(
            allowJokes = allowJokes && other.allowJokes,
            blocked = blocked + other.blocked,
            otherTopics = otherTopics + other.otherTopics,
        )

    fun rejects(text: String): Boolean {
        val normalised = normalizeEngagement(text)
        // Matches by substring on the normalised text, against any stem of a blocked topic or any
        // free-text topic.
        return blocked.any { topic -> topic.stems.any(normalised::contains) } ||
            otherTopics.any(normalised::contains)
    }

    companion object {
        fun preference(text: String): HumorLimits? {
            val value = normalizeEngagement(text)
            // A general refusal turns jokes off entirely without naming any topic.
            if (value in setOf("nie lubię takich żartów", "nie proponuj żartów", "nie lubię żartów", "bez żartów")) {
                return HumorLimits(allowJokes = false)
            }
            if (!value.startsWith("nie lubię żartów o ") && !value.startsWith("nie proponuj żartów na temat ")) {
                return null
            }
            val topic = JokeTopic.from(value)
            val description =
                if (value.startsWith("nie lubię żartów o ")) value.removePrefix("nie lubię żartów o ")
                else value.removePrefix("nie proponuj żartów na temat ")
            // A recognised topic goes into blocked. Otherwise the text after the prefix, cut to 80
            // characters, is kept as a free-text topic.
            return if (topic == null) {
                HumorLimits(otherTopics = setOf(description.take(80)))
            } else {
                HumorLimits(blocked = setOf(topic))
            }
        }

        fun approved(memories: List<Memory>): HumorLimits =
            memories
                .filter { !it.private && it.kind == MemoryKind.PREFERENCE }
                .mapNotNull { preference(it.text) }
                .fold(HumorLimits(), HumorLimits::merge)
    }
}
