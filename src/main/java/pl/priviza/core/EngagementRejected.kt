/*
 * Thrown by EngagementSession.reservePhrase when a phrase repeats a recent one.
 */
package pl.priviza.core

class EngagementRejected(val repeated: Boolean) : IllegalStateException()
