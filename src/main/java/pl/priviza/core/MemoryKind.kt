package pl.priviza.core

/**
 * Stored by name in the encrypted store and in backups. Only EVENT entries carry an eventDate.
 */
enum class MemoryKind { PREFERENCE, EVENT }
