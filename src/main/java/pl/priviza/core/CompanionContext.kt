package pl.priviza.core

/**
 * With the defaults, available() is false for every now.
 */
data class CompanionContext(
    val foreground: Boolean = false,
    val conversationScreen: Boolean = false,
    // Epoch millisecond until which the companion may talk on its own.
    val availableUntil: Long = 0,
    val lastSpeechAt: Long? = null,
    val paused: Boolean = false,
    val busy: Boolean = false,
    val presence: PresenceEvidence = PresenceEvidence(),
) {
    // Grants reaching more than ten minutes ahead are not trusted.
    fun available(now: Long): Boolean = now >= 0 && availableUntil > now && availableUntil - now <= 600_000L

    /**
     * The stored evidence is re-evaluated against now on each call.
     */
    fun presenceHint(now: Long): PresenceState = PresenceTracker.fresh(presence, now).state
}
