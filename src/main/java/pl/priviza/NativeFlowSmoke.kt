/*
 * Runs two generations on one LlamaModel built from the single path argument. The first collects
 * only two chunks from the generate flow, which cancels that flow early. The second sends a new
 * prompt to the same model and collects it to the end, checking that generation still works after
 * the cancelled flow. Both runs share a two-minute timeout. The model is closed in a finally
 * block, so the last line prints only after close returns.
 */
package pl.priviza

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import pl.priviza.core.LlamaModel
import pl.priviza.core.Message

/**
 * Debug-check against a local GGUF model. It exercises the shared generate
 * flow, stops after the first two chunks, then restarts generation after the
 * cancelled flow and finally closes the model.
 */
object NativeFlowSmoke {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        require(args.size == 1) { "Expected local GGUF path" }
        val model = LlamaModel(File(args[0]))
        val system =
            "Jesteś AI Companion. Mów krótko po polsku. Jesteś AI, nie człowiekiem. /no_think"
        try {
            withTimeout(120_000) {
                // take(2) cancels the upstream flow after its second emission; only those two
                // chunks are joined and must be non-blank.
                val cancelled = model
                    .generate(listOf(Message("user", "Cześć, opowiedz żart.")), system)
                    .take(2)
                    .toList()
                    .joinToString("")
                check(cancelled.isNotBlank())
                println("CANCELLED_AFTER_TWO_CHUNKS PASS")

                val started = System.nanoTime()
                val restarted = model
                    .generate(listOf(Message("user", "Przedstaw się jednym zdaniem.")), system)
                    .toList()
                    .joinToString("")
                check(restarted.isNotBlank())
                // Rejects U+FFFD, the Unicode replacement character, anywhere in the full output.
                check('\uFFFD' !in restarted)
                println(
                    "REAL_JNI_RESTART PASS elapsed_ms=${(System.nanoTime() - started) / 1_000_000}" +
                        " output=$restarted",
                )
            }
        } finally {
            // Closes the model even when the timeout fires or a check throws.
            model.close()
        }
        println("REAL_JNI_FREE PASS")
    }
}
