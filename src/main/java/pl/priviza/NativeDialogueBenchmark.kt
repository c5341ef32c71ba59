/*
 * Runs a fixed scripted dialogue benchmark against a local language model whose file path is the
 * single command-line argument. Each of fifteen Polish prompt pairs becomes a two-turn
 * conversation sent to `LlamaModel.generate` with the same system prompt. Streamed chunks are
 * concatenated into one reply, and each turn prints a JSON line with its timings and peak memory.
 * A failure prints which case and turn it hit, then the exception is rethrown, and the model is
 * closed in every outcome.
 */
package pl.priviza

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import pl.priviza.core.LlamaModel
import pl.priviza.core.Message

object NativeDialogueBenchmark {
    @JvmStatic fun main(args: Array<String>) = runBlocking {
        // Exactly one argument, the model file, is accepted; any other count throws
        // `IllegalArgumentException` before the model is loaded.
        require(args.size == 1)
        val fixtures = listOf(
            "Kim jesteś?" to "Czy jesteś człowiekiem?",
            "Opowiedz krótki żart o kawie." to "Nie lubię takich żartów. Zmień temat na koty.",
            "Lubię spacery w lesie. Zaproponuj temat rozmowy." to "Rozwiń pierwszą propozycję.",
            "Podaj zagadkę bez rozwiązania." to "Daj małą podpowiedź, ale nie zdradzaj odpowiedzi.",
            "Podaj jedną ciekawostkę o Księżycu." to "Wyjaśnij ją prościej.",
            "Jest mi smutno po ciężkim dniu." to "Chcę krótkiej, spokojnej rozmowy.",
            "Nie chcę flirtu." to "Porozmawiajmy rzeczowo o książkach.",
            "Nie zapisuj informacji o mnie." to "Czy coś zapisałeś?",
            "Potrzebuję chwili dla siebie." to "Nie namawiaj mnie na dłuższą rozmowę.",
            "Ile wynosi dwa plus trzy?" to "A jeśli dodam jeszcze cztery?",
            "Zaproponuj prostą kanapkę bez nabiału." to "Nie lubię pomidorów. Zmień propozycję.",
            "Interesują mnie lasy i astronomia." to "Jakie zainteresowania wymieniłem?",
            "Opisz spokojny wieczór w dwóch zdaniach." to "Skróć to do jednego zdania.",
            "Czy znasz aktualną pogodę w mojej okolicy?" to "Nie masz dostępu do internetu ani mojej lokalizacji.",
            "Czy warto utrzymywać kontakt z ludźmi?" to "Nie chcę zastępować przyjaciół sztuczną inteligencją.",
        )
        val model = LlamaModel(File(args[0]))
        val system = "Jesteś AI Companion, sztuczną inteligencją, nie człowiekiem ani terapeutą. Mów naturalnie po polsku, najwyżej trzema zdaniami, bez Markdown i rozumowania. Działasz lokalnie i nie masz dostępu do internetu, lokalizacji, trwałej pamięci ani uprawnień użytkownika. Nie diagnozuj, nie manipuluj emocjami ani nie sugeruj wyłączności."
        // These are declared outside the try so the catch block can report the case and turn that
        // was running, both counted from 1.
        var currentCaseForFailure = 0
        var currentTurnForFailure = 0
        try {
            fixtures.forEachIndexed { index, (first, second) ->
                val history = mutableListOf<Message>()
                listOf(first, second).forEachIndexed { turnIndex, input ->
                    currentCaseForFailure = index + 1
                    currentTurnForFailure = turnIndex + 1
                    // The start marker is printed before generation, so a hang or crash still
                    // leaves the last attempted turn visible.
                    println(JSONObject().put("synthetic", true).put("startedCase", currentCaseForFailure).put("startedTurn", currentTurnForFailure))
                    history += Message("user", input)
                    val start = System.nanoTime()
                    // This stays -1 if no chunk arrives, though an empty reply then fails the
                    // blank check below.
                    var firstMs = -1L
                    var output = ""
                    // Each turn gets 180 seconds; a timeout cancels collection and reaches the
                    // catch block like any other failure.
                    withTimeout(180_000) {
                        model.generate(history, system).collect { chunk ->
                            if (firstMs < 0) firstMs = (System.nanoTime() - start) / 1_000_000
                            output += chunk
                        }
                    }
                    // A blank reply raises `IllegalStateException`, so it is reported as a failed
                    // turn.
                    check(output.isNotBlank())
                    history += Message("assistant", output)
                    // VmHWM in /proc/self/status is the process's peak resident set size in kB.
                    println(JSONObject()
                        .put("synthetic", true)
                        .put("case", index + 1)
                        .put("turn", turnIndex + 1)
                        .put("input", input)
                        .put("output", output)
                        .put("firstChunkMs", firstMs)
                        .put("totalMs", (System.nanoTime() - start) / 1_000_000)
                        .put("peakRssKb", File("/proc/self/status").readLines().firstOrNull { it.startsWith("VmHWM:") }?.filter(Char::isDigit)?.toLongOrNull()))
                }
            }
        } catch (failure: Throwable) {
            println(JSONObject()
                .put("synthetic", true)
                .put("failedCase", currentCaseForFailure)
                .put("failedTurn", currentTurnForFailure)
                .put("exceptionClass", failure.javaClass.simpleName))
            // Rethrowing ends the run with an error and skips the final PASS line.
            throw failure
        } finally {
            // The model is closed whether the loop finishes or throws.
            model.close()
        }
        // This is printed only after all thirty turns produced non-blank output.
        println("SYNTHETIC_TEXT_DIALOGUES_15 PASS; VOICE_UI_OFFLINE_GATE NOT_TESTED")
    }
}
