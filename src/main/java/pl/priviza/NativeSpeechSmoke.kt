/*
 * Runs a native smoke test of voice detection, speech synthesis and speech recognition, all loaded
 * from the one directory given as the sole argument. Fifty silent frames must not be judged
 * speech. Then a fixed Polish sentence is synthesized, the audio is recognized, and the transcript
 * must not be blank. Each stage prints a PASS line. Every native object is freed in a finally
 * block, and the VAD is closed before the synthesizer is built.
 */
package pl.priviza

import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import pl.priviza.core.SherpaRecognizer
import pl.priviza.core.SileroVad

/** Test dymny natywnego VAD, syntezy i rozpoznawania mowy sherpa-onnx. */
object NativeSpeechSmoke {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        // Any argument count other than one throws IllegalArgumentException before anything is
        // loaded.
        require(args.size == 1)
        val root = File(args[0])

        val vad = SileroVad(File(root, "silero_vad.onnx"))
        try {
            // Each frame is 512 zeroed samples, and any speech verdict fails the check. The
            // finally block still closes the VAD.
            repeat(50) { check(!vad.isSpeech(FloatArray(512))) }
            println("SILERO_KOTLIN_SILENCE PASS")
        } finally {
            vad.close()
        }

        val tts = OfflineTts(
            config = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    vits = OfflineTtsVitsModelConfig(
                        model = File(root, "vits-piper-pl_PL-gosia-medium/pl_PL-gosia-medium.onnx").path,
                        tokens = File(root, "vits-piper-pl_PL-gosia-medium/tokens.txt").path,
                        dataDir = File(root, "vits-piper-pl_PL-gosia-medium/espeak-ng-data").path
                    ),
                    numThreads = 2
                )
            )
        )
        val recognizer = SherpaRecognizer(root)
        try {
            // Timing starts before generate, so elapsed_ms covers both synthesis and recognition.
            val started = System.nanoTime()
            val generated = tts.generate("Nie lubię żartów o programistach.")
            try {
                check(generated.samples.isNotEmpty())
                val text = recognizer.recognize(generated.samples, generated.sampleRate)
                check(text.isNotBlank())
                // Nanoseconds are divided down to whole milliseconds, so 1_234_567_890 ns prints
                // 1234.
                val elapsed = (System.nanoTime() - started) / 1_000_000
                println("SPEECH_KOTLIN_LOOPBACK PASS elapsed_ms=$elapsed transcript=$text")
            } finally {
                // The synthesized buffer is zeroed whether or not the checks passed.
                generated.samples.fill(0f)
            }
        } finally {
            // Both releases run even if generate or recognize throws. The recognizer is closed
            // first.
            recognizer.close()
            tts.release()
        }
        // This line is reached only when every check passed and every resource was released.
        println("SPEECH_KOTLIN_FREE PASS")
    }
}
