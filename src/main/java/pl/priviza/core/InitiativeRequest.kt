package pl.priviza.core

import java.time.LocalDate
import java.time.LocalTime

/**
 * One snapshot for InitiativeRules. now and sessionStartedAt are monotonic (elapsedRealtime)
 * milliseconds, wallNow is epoch milliseconds, today and time are local.
 */
data class InitiativeRequest(
    val enabled: Boolean,
    val refused: Boolean,
    val sessionStartedAt: Long,
    val now: Long,
    val wallNow: Long,
    val today: LocalDate,
    val time: LocalTime,
    val level: Float,
    val settings: InitiativeSettings,
    val context: CompanionContext,
    val ledger: InitiativeLedger,
)
