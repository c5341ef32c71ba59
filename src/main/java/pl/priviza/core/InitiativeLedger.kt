package pl.priviza.core

import java.time.LocalDate

/**
 * Attempts booked on one local day. localDay and lastAttemptAtMillis are persisted in settings;
 * lastAttemptElapsed (the monotonic clock) lives only for this process, so a wall-clock jump
 * cannot shorten the spacing between attempts.
 */
data class InitiativeLedger(
    val localDay: String? = null,
    val count: Int = 0,
    val lastAttemptAtMillis: Long? = null,
    val lastAttemptElapsed: Long? = null,
) {
    val day: String? get() = localDay

    /**
     * Attempts made today; a ledger of another day counts as none.
     */
    fun countOn(today: LocalDate): Int = if (localDay == today.toString()) count.coerceAtLeast(0) else 0

    fun reserved(today: LocalDate, wallNow: Long, now: Long): InitiativeLedger =
        InitiativeLedger(today.toString(), countOn(today) + 1, wallNow, now)
}
