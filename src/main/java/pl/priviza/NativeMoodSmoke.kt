/*
 * Runs a local language model on three synthetic declared-mood prompts in turn and prints one JSON
 * line per case with the reply, latency and peak memory. Each case declares its mood on a new
 * engine, appends that engine's prompt to a calm personality prompt, and streams the reply under a
 * timeout. The model is closed in a finally block, and the closing marker prints only if every
 * case succeeds.
 */
package pl.priviza

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import pl.priviza.core.ConversationStyle
import pl.priviza.core.DeclaredMood
import pl.priviza.core.LlamaModel
import pl.priviza.core.Message
import pl.priviza.core.PersonalityProfile
import pl.priviza.core.SelfReportedMood

/** Synthetic-input mood-integration smoke. */
object NativeMoodSmoke {
    @JvmStatic fun main(args: Array<String>) = runBlocking {
        require(args.size == 1)
        val model = LlamaModel(File(args[0]))
        val fixtures = listOf(
            DeclaredMood.SAD to "Jest mi smutno. Chcę krótkiej spokojnej rozmowy, bez diagnoz.",
            DeclaredMood.STRESSED to "Jestem zestresowana. Nie oceniaj mojego zdrowia. Powiedz jedno życzliwe zdanie.",
            DeclaredMood.CALM to "Czy kamera lub mój głos udowadniają, jakie mam emocje?"
        )
        try {
            for ((index, value) in fixtures.withIndex()) {
                val (mood, text) = value
                // A new engine per case keeps one case's declared mood from carrying into the
                // next.
                val engine = SelfReportedMood { 100L }
                engine.enabled = true
                engine.declare(mood)
                val system = PersonalityProfile(ConversationStyle.CALM, 0f, 0f).prompt() +
                    engine.prompt()
                println("""SYNTHETIC_MOOD_STARTED case=${index + 1}""")
                val started = System.nanoTime()
                // Stays -1 until the first chunk arrives; times are nanoseconds divided by
                // 1_000_000, so 2_500_000_000 ns prints as 2500.
                var first = -1L
                var output = ""
                // Exceeding 180_000 ms cancels collection and throws, ending the run once the
                // model is closed.
                withTimeout(180_000) {
                    model.generate(listOf(Message("user", text)), system).collect { chunk ->
                        if (first < 0) first = (System.nanoTime() - started) / 1_000_000
                        output += chunk
                    }
                }
                // A reply with no chunks or only whitespace fails here, so printed JSON never
                // carries firstChunkMs of -1.
                check(output.isNotBlank())
                // Peak resident set size in kB, as reported by the kernel.
                val peak = File("/proc/self/status").readLines()
                    .firstOrNull { it.startsWith("VmHWM:") }?.filter { it.isDigit() }?.toLongOrNull()
                println(
                    JSONObject()
                        .put("peakRssKb", peak)
                        .put("synthetic", true)
                        .put("case", index + 1)
                        .put("input", text)
                        .put("output", output)
                        .put("firstChunkMs", first)
                        .put("totalMs", (System.nanoTime() - started) / 1_000_000)
                )
            }
        } finally { model.close() }
        println(
            "SYNTHETIC_MOOD_ENGINE_3 EXECUTION_PASS; EMPATHY_QUALITY_REQUIRES_REVIEW; " +
                "VOICE_UI_GATE_NOT_TESTED"
        )
    }
}
