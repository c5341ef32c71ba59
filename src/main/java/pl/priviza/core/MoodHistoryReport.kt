/*
 * Holds the report's user-facing text and the number of declared days it counted.
 */
package pl.priviza.core

data class MoodHistoryReport(val text: String, val days: Int)
