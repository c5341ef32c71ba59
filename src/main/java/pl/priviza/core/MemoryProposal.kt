package pl.priviza.core

/**
 * Holds at most one entry waiting for the user's yes. Nothing is stored here: the caller saves the
 * candidate only after confirmCandidate hands it over.
 */
class MemoryProposal {
    data class Candidate(val text: String, val kind: MemoryKind, val eventDate: String?, val offeredAt: Long)

    @Volatile var pending: Candidate? = null
        private set

    /**
     * A new offer replaces the previous one.
     */
    @Synchronized
    fun offer(text: String, now: Long, kind: MemoryKind = MemoryKind.PREFERENCE, eventDate: String? = null) {
        pending = Candidate(text, kind, if (kind == MemoryKind.EVENT) eventDate else null, now)
    }

    /**
     * One-shot: the candidate is removed whatever the result, so a second "tak" saves nothing. It
     * is returned only within two minutes of the offer; a clock earlier than the offer also counts
     * as expired.
     */
    @Synchronized
    fun confirmCandidate(now: Long): Candidate? {
        val candidate = pending ?: return null
        pending = null
        return candidate.takeIf { now >= it.offeredAt && now - it.offeredAt <= VALID_FOR_MS }
    }

    @Synchronized
    fun clear() { pending = null }

    private companion object {
        const val VALID_FOR_MS = 120_000L
    }
}
