package pl.priviza.core

/**
 * The app's ProactivePolicy. The first rule that fails gives the reason, in the order below; only a
 * request that passes all of them is ALLOWED.
 */
object InitiativeRules : ProactivePolicy {
    override fun decide(request: InitiativeRequest): InitiativeReason {
        val context = request.context
        val level = if (request.level.isFinite()) request.level.coerceIn(0f, 1f) else 0f
        val settings = request.settings.safe()
        return when {
            !request.enabled -> InitiativeReason.NO_CONSENT
            request.refused || context.paused -> InitiativeReason.PAUSED
            !context.available(request.now) -> InitiativeReason.UNAVAILABLE
            !context.foreground || !context.conversationScreen -> InitiativeReason.NOT_VISIBLE
            context.busy -> InitiativeReason.BUSY
            level <= 0f -> InitiativeReason.LEVEL_OFF
            settings.quiet(request.time) -> InitiativeReason.QUIET_HOURS
            request.ledger.countOn(request.today) >= settings.dailyLimit -> InitiativeReason.DAILY_LIMIT
            tooSoon(request, spacingMillis(level)) -> InitiativeReason.TOO_SOON
            else -> InitiativeReason.ALLOWED
        }
    }

    /**
     * Thirty minutes at full level, longer as the level drops: 60 min at 0.5, 300 min at 0.1, at
     * most six hours.
     */
    private fun spacingMillis(level: Float): Long = (1_800_000.0 / level).toLong().coerceAtMost(21_600_000L)

    /**
     * Both clocks must show the spacing passed; a clock that reads earlier than the last attempt
     * also counts as too soon.
     */
    private fun tooSoon(request: InitiativeRequest, spacing: Long): Boolean {
        val wall = request.ledger.lastAttemptAtMillis
        val elapsed = request.ledger.lastAttemptElapsed
        return (wall != null && (request.wallNow < wall || request.wallNow - wall < spacing)) ||
            (elapsed != null && (request.now < elapsed || request.now - elapsed < spacing))
    }
}
