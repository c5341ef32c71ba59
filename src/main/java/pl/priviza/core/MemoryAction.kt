package pl.priviza.core

/**
 * MemoryCommands.action returns one of these, or null when no phrase matches.
 */
enum class MemoryAction { Deny, Confirm, Pause, Resume, Clear, List }
