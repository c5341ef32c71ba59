/*
 * Captures the consent version when journaling is enabled, treating a missing version as zero, and
 * later permits only snapshots that are still enabled with that same version.
 */
package pl.priviza.core

class JournalConsent private constructor(private val version: Long) {
    fun permits(snapshot: Map<String, *>) =
        snapshot["enabled"] == true && snapshot["consentVersion"] as? Long ?: 0L == version

    companion object {
        fun capture(snapshot: Map<String, *>) = if (snapshot["enabled"] == true)
            JournalConsent(snapshot["consentVersion"] as? Long ?: 0L) else null
    }
}
