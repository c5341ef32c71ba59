/*
 * Checks, with a fixed today, that EventDates.parse turns a Polish phrase into the following
 * Friday. It then checks that EventFollowUp.select offers an event memory only on the day pairs
 * and flags shown. The invitation sentence for that event is synthesized with a sherpa-onnx VITS
 * model loaded from a directory under the single argument. Samples are zeroed and the engine
 * released in nested finally blocks before the last line prints.
 */
package pl.priviza

import java.io.File
import java.time.LocalDate
import kotlin.math.abs
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import pl.priviza.core.EventDates
import pl.priviza.core.EventFollowUp
import pl.priviza.core.Memory
import pl.priviza.core.MemoryKind

/**
 * Debug-check of the synthetic calendar follow-up plan. The follow-up
 * invitation is then synthesized with the local Piper voice, without playback.
 */
object NativeFollowUpSmoke {
    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size == 1)

        // 2026-10-11 is a Sunday, so the check below expects the following Friday, five days
        // later.
        val today = LocalDate.of(2026, 10, 11)
        val proposal = requireNotNull(EventDates.parse("w piątek koncert", today))
        check(proposal.date == LocalDate.of(2026, 10, 16))

        val event = Memory(
            id = "fixture",
            text = "koncert",
            0L,
            kind = MemoryKind.EVENT,
            eventDate = proposal.date.toString(),
        )
        // The event is never offered on its own day. It is offered only from the next day, and
        // private or already offered copies are skipped.
        check(EventFollowUp.select(listOf(event), proposal.date) == null)
        check(
            EventFollowUp.select(listOf(event.copy(private = true)), proposal.date.plusDays(1)) == null,
        )
        check(EventFollowUp.select(listOf(event), proposal.date.plusDays(1)) == event)
        check(
            EventFollowUp.select(listOf(event.copy(followUpOffered = true)), proposal.date.plusDays(1)) == null,
        )
        println("SYNTHETIC_CALENDAR_PLAN PASS")

        val sentence = EventFollowUp.invitation(event)
        val id = "vits-piper-pl_PL-gosia-medium"
        // The voice directory is args[0]/id; the .onnx model, tokens.txt and espeak-ng-data are
        // read from inside it.
        val model = File(args[0], id)
        val tts = OfflineTts(
            config = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    vits = OfflineTtsVitsModelConfig(
                        model = File(model, "pl_PL-gosia-medium.onnx").path,
                        tokens = File(model, "tokens.txt").path,
                        dataDir = File(model, "espeak-ng-data").path,
                    ),
                    numThreads = 2,
                ),
            ),
        )
        try {
            val started = System.nanoTime()
            val audio = tts.generate(sentence)
            try {
                check(audio.samples.isNotEmpty())
                // abs(x) <= Float.MAX_VALUE is false for NaN and both infinities, so this fails on
                // any non-finite sample.
                check(audio.samples.all { abs(it) <= Float.MAX_VALUE })
                // Duration is samples*1000/sampleRate, e.g. 44100 samples at 22050 Hz gives 2000
                // ms; toLong keeps the product from overflowing Int.
                println(
                    "REAL_PIPER_SYNTHETIC_FOLLOWUP PASS" +
                        " synthesis_ms=${(System.nanoTime() - started) / 1_000_000}" +
                        " sample_rate=${audio.sampleRate}" +
                        " duration_ms=${audio.samples.size.toLong() * 1000 / audio.sampleRate}",
                )
            } finally {
                // Overwrites the samples with zeros whether or not the checks pass.
                audio.samples.fill(0f)
            }
        } finally {
            // Releases the engine even when generation or a check throws.
            tts.release()
        }
        println("REAL_PIPER_FREE PASS; NO_PLAYBACK_UI_ROOM_TEST")
    }
}
