/*
 * Possible presence detection outcomes; UNKNOWN is the PresenceEvidence default.
 */
package pl.priviza.core

enum class PresenceState { UNKNOWN, POSSIBLE, LIKELY, NO_DETECTION }
