/*
 * Clamps the quiet-hour and daily-limit settings into range and tells whether a time falls in the
 * quiet window, which may wrap past midnight; with the defaults, hours 22 through 8 are quiet.
 */
package pl.priviza.core

import java.time.LocalTime

data class InitiativeSettings(
    val quietStart: Int = 22,
    val quietEnd: Int = 9,
    val dailyLimit: Int = 3,
) {
    fun safe() = copy(
        quietStart.coerceIn(0, 23),
        quietEnd.coerceIn(0, 23),
        dailyLimit.coerceIn(1, 3)
    )

    fun quiet(time: LocalTime): Boolean {
        val current = safe()
        val hour = time.hour
        return when {
            // Equal bounds make every hour quiet.
            current.quietStart == current.quietEnd -> true
            current.quietStart < current.quietEnd -> hour in current.quietStart until current.quietEnd
            else -> hour >= current.quietStart || hour < current.quietEnd
        }
    }
}
