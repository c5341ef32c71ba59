/*
 * Pairs an engagement kind with an optional joke topic, which is null by default.
 */
package pl.priviza.core

data class EngagementRequest(val kind: EngagementKind, val topic: JokeTopic? = null)
