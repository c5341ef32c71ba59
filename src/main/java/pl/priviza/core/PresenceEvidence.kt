/*
 * Immutable presence observation whose defaults describe an unknown state with zero score and
 * "nieznana" placeholders.
 */
package pl.priviza.core

data class PresenceEvidence(
    val state: PresenceState = PresenceState.UNKNOWN,
    val score: Float = 0f,
    val position: String = "nieznana",
    val observedAt: Long = 0L,
    val processingMs: Long = 0L,
    val freshnessMs: Long = 5000L,
    val posture: String = "nieznana",
    val activity: String = "nieznana"
)
