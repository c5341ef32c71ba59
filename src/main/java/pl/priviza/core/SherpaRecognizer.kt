/*
 * Transcribes audio to trimmed Polish text with a sherpa-onnx offline Whisper recognizer that is
 * built lazily and reused. The first recognize call picks the first of small, base or tiny whose
 * three files exist under root. One mutex serializes recognition, thread changes and close, so the
 * engine is never rebuilt or released during a decode. setThreads and close drop the engine, and
 * the next recognize call builds a new one.
 */
package pl.priviza.core

import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SherpaRecognizer(private val root: File) : SpeechRecognizer {
    private val mutex = Mutex()
    private var engine: OfflineRecognizer? = null
    @Volatile
    private var threads = 2

    suspend fun setThreads(value: Int) = mutex.withLock {
        // The value is clamped to 1..4, so 8 becomes 4 and 0 becomes 1. An unchanged count keeps
        // the current engine.
        val target = value.coerceIn(1, 4)
        if (target != threads) {
            threads = target
            // Dropping the engine makes the next recognize call rebuild it with the new thread
            // count. The lock keeps it from being released under a running decode; a failed
            // release is ignored.
            runCatching { engine?.release() }
            engine = null
        }
    }

    override suspend fun recognize(samples: FloatArray, sampleRate: Int): String =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // If no variant has all its files, error throws an IllegalStateException and
                // engine stays null, so each later call repeats the file lookup.
                val model = engine ?: run {
                    // First Whisper variant whose model files are all present
                    val variant = listOf("small", "base", "tiny").firstOrNull { name ->
                        listOf("$name-encoder.int8.onnx", "$name-decoder.int8.onnx", "$name-tokens.txt")
                            .all {
                                File(root, "sherpa-onnx-whisper-$name/$it").isFile
                            }
                    } ?: error("Brak modelu Whisper")
                    val directory = File(root, "sherpa-onnx-whisper-$variant")
                    OfflineRecognizer(
                        config = OfflineRecognizerConfig(
                            modelConfig = OfflineModelConfig(
                                whisper = OfflineWhisperModelConfig(
                                    encoder = File(directory, "$variant-encoder.int8.onnx").path, decoder = File(directory, "$variant-decoder.int8.onnx").path,
                                    language = "pl", task = "transcribe"
                                ),
                                tokens = File(directory, "$variant-tokens.txt").path,
                                numThreads = threads,
                                debug = false
                            )
                        )
                    ).also { engine = it }
                }
                // Each call gets a fresh stream, and finally releases it even when decode throws
                // or cancellation is detected.
                val stream = model.createStream()
                try {
                    stream.acceptWaveform(samples, sampleRate)
                    model.decode(stream)
                    // Cancellation is checked only after decode returns, so a cancelled call still
                    // waits for the decode but then throws instead of returning text.
                    currentCoroutineContext().ensureActive()
                    model.getResult(stream).text.trim()
                } finally {
                    stream.release()
                }
            }
        }

    /**
     * Unlike setThreads, an exception from release here propagates, and engine is then left
     * unchanged.
     */
    suspend fun close() = mutex.withLock {
        engine?.release()
        engine = null
    }
}
