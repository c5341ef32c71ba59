/*
 * Per-day totals of inputs, their characters, reading time and reactions.
 */
package pl.priviza.core

import java.time.LocalDate

data class DailyInteractions(
    val day: LocalDate,
    val inputs: Int,
    val inputCharacters: Long,
    val readMilliseconds: Long,
    val reactions: Int,
)
