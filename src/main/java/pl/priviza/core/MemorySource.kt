package pl.priviza.core

/**
 * An approved entry handed to the prompt, with its E5 similarity score (null when it came from the
 * newest entries instead of a search) and a Polish explanation for the screen.
 */
data class MemorySource(val memory: Memory, val score: Float?, val reason: String)
