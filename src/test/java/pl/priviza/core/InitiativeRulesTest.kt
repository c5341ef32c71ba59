/*
 * Tests InitiativeRules.decide, which turns an InitiativeRequest into one InitiativeReason. It
 * also tests InitiativeLedger, which counts attempts per day and records the last one on both the
 * wall clock and the elapsed clock. The request helper fixes the settings, and each assertion
 * changes one input to reach one reason. A last test maps chat phrases to InitiativeAction.
 */
package pl.priviza.core

import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Test

class InitiativeRulesTest {
    private val today = LocalDate.of(2026, 10, 12)
    private val now = 1_000_000L
    /**
     * A wall-clock epoch time paired with now on the elapsed clock, so spacing can be checked on
     * both.
     */
    private val wallNow = 1_800_000_000_000L

    private fun request(
        enabled: Boolean = true,
        refused: Boolean = false,
        time: LocalTime = LocalTime.of(12, 0),
        level: Float = 1f,
        ledger: InitiativeLedger = InitiativeLedger(),
        context: CompanionContext = CompanionContext(foreground = true, conversationScreen = true, availableUntil = now + 60_000),
    ) = InitiativeRequest(enabled, refused, 0L, now, wallNow, today, time, level, InitiativeSettings(22, 9, 2), context, ledger)

    @Test
    fun consentRefusalAndAvailabilityComeFirst() {
        assertEquals(InitiativeReason.ALLOWED, InitiativeRules.decide(request()))
        // With consent off and a refusal both set, NO_CONSENT wins over PAUSED, so consent is
        // checked first.
        assertEquals(InitiativeReason.NO_CONSENT, InitiativeRules.decide(request(enabled = false, refused = true)))
        assertEquals(InitiativeReason.PAUSED, InitiativeRules.decide(request(refused = true)))
        // Without an availableUntil time the result is UNAVAILABLE, even in the foreground on the
        // conversation screen.
        assertEquals(InitiativeReason.UNAVAILABLE, InitiativeRules.decide(request(context = CompanionContext(true, true))))
        assertEquals(InitiativeReason.NOT_VISIBLE, InitiativeRules.decide(request(context = CompanionContext(true, false, now + 60_000))))
        assertEquals(InitiativeReason.BUSY, InitiativeRules.decide(request(context = CompanionContext(true, true, now + 60_000, busy = true))))
        assertEquals(InitiativeReason.LEVEL_OFF, InitiativeRules.decide(request(level = 0f)))
    }

    @Test
    fun quietHoursWrapMidnight() {
        // 23:30 and 8:59 fall inside a range that crosses midnight, while 9:00 on the next check
        // is already outside it, so the end hour is exclusive.
        assertEquals(InitiativeReason.QUIET_HOURS, InitiativeRules.decide(request(time = LocalTime.of(23, 30))))
        assertEquals(InitiativeReason.QUIET_HOURS, InitiativeRules.decide(request(time = LocalTime.of(8, 59))))
        assertEquals(InitiativeReason.ALLOWED, InitiativeRules.decide(request(time = LocalTime.of(9, 0))))
    }

    @Test
    fun dailyLimitCountsOnlyTodayAndAttemptsAreSpaced() {
        // Attempts two hours and one hour ago, each stamped on both clocks, bring the count to 2,
        // which is the limit.
        val first = InitiativeLedger().reserved(today, wallNow - 7_200_000, now - 7_200_000)
        val second = first.reserved(today, wallNow - 3_600_000, now - 3_600_000)
        assertEquals(2, second.count)
        assertEquals(InitiativeReason.DAILY_LIMIT, InitiativeRules.decide(request(ledger = second)))
        // Yesterday's attempts do not count, and a new day starts again from one.
        val yesterday = InitiativeLedger(today.minusDays(1).toString(), 3, wallNow - 86_400_000)
        assertEquals(InitiativeReason.ALLOWED, InitiativeRules.decide(request(ledger = yesterday)))
        // Reserving on a new day resets the count to 1 rather than raising it to 4.
        assertEquals(1, yesterday.reserved(today, wallNow, now).count)
        // Full level spaces attempts by 30 min, level 0.5 by an hour, on both clocks.
        assertEquals(InitiativeReason.ALLOWED, InitiativeRules.decide(request(ledger = first.copy(lastAttemptAtMillis = wallNow - 1_800_000, lastAttemptElapsed = now - 1_800_000))))
        assertEquals(InitiativeReason.TOO_SOON, InitiativeRules.decide(request(level = .5f, ledger = first.copy(lastAttemptAtMillis = wallNow - 1_800_000, lastAttemptElapsed = now - 1_800_000))))
        // The wall clock shows an hour but the elapsed clock only 60_000 ms, and the result is
        // TOO_SOON, so both gaps must be long enough.
        assertEquals(InitiativeReason.TOO_SOON, InitiativeRules.decide(request(ledger = first.copy(lastAttemptAtMillis = wallNow - 3_600_000, lastAttemptElapsed = now - 60_000))))
        // A wall clock set back before the last attempt does not allow a new one.
        assertEquals(InitiativeReason.TOO_SOON, InitiativeRules.decide(request(ledger = InitiativeLedger(today.toString(), 1, wallNow + 1))))
    }

    @Test
    fun initiativePhrases() {
        // Case and the trailing punctuation do not stop a match.
        assertEquals(InitiativeAction.AVAILABLE, InitiativeCommands.action("Jestem dostępna."))
        assertEquals(InitiativeAction.REFUSE, InitiativeCommands.action("nie zagaduj mnie!"))
        // An extra word after the phrase yields no action.
        assertEquals(null, InitiativeCommands.action("jestem dostępna jutro"))
    }
}
