package pl.priviza.core

/**
 * Removes <think>…</think> sections from streamed text, returning only the visible part of each
 * chunk; a tag split across chunks is held back until it completes.
 */
class VisibleAnswerFilter {
    private var pending = ""
    private var hidden = false
    private val open = "<think>"
    private val close = "</think>"

    fun append(chunk: String): String {
        pending += chunk
        return buildString {
            while (pending.isNotEmpty()) {
                when {
                    pending.startsWith(open) -> {
                        hidden = true
                        pending = pending.drop(open.length)
                    }
                    pending.startsWith(close) -> {
                        hidden = false
                        pending = pending.drop(close.length)
                    }
                    // Możliwy początek znacznika – czekamy na kolejny fragment
                    open.startsWith(pending) || close.startsWith(pending) -> break
                    else -> {
                        // Consumes one character at a time so a tag starting mid-chunk is matched
                        // at its first character.
                        if (!hidden) append(pending.first())
                        pending = pending.drop(1)
                    }
                }
            }
        }
    }

    fun finish(): String {
        // Nie odpowiadamy na podstawie zawartości <think>; w przerwanym lub urwanym bloku traktujemy ją w pełni jako prywatne myślenie.
        pending = ""
        // Resets state so the next stream starts visible.
        hidden = false
        return ""
    }
}
