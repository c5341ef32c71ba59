/*
 * Holds an event's text and its resolved date, as built by EventDates.parse.
 */
package pl.priviza.core

import java.time.LocalDate

data class EventProposal(val text: String, val date: LocalDate)
