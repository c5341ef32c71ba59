package pl.priviza.core

/**
 * InitiativeCommands.action returns one of these, or null when no phrase matches.
 */
enum class InitiativeAction { ENABLE, DISABLE, AVAILABLE, BUSY, REFUSE }
