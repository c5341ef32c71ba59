/*
 * Holds daily interaction records together with the comparison text built from them.
 */
package pl.priviza.core

data class InteractionTrends(val days: List<DailyInteractions>, val comparison: String)
