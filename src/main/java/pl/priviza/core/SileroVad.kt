/*
 * Decides whether an audio window contains speech by comparing a Silero model score from
 * sherpa-onnx with a clamped threshold. The model loads on the first isSpeech() call. All engine
 * access is synchronized, so reset, detection and close() never overlap.
 */
package pl.priviza.core

import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File

class SileroVad(private val file: File) : VadEngine {
    private var engine: Vad? = null
    /**
     * Clamped to 0.2..0.9, e.g. 0.1 becomes 0.2.
     */
    @Volatile var threshold = 0.5f
        set(value) { field = value.coerceIn(0.2f, 0.9f) }

    @Synchronized override fun reset() {
        engine?.reset()
    }

    @Synchronized override fun isSpeech(samples: FloatArray): Boolean {
        if (engine == null) {
            check(file.isFile) { "Brak modelu Silero VAD" }
            engine = Vad(config = VadModelConfig(
                sileroVadModelConfig = SileroVadModelConfig(model = file.path, windowSize = 512),
                numThreads = 1, debug = false
            ))
        }
        return checkNotNull(engine).compute(samples) >= threshold
    }

	@Synchronized fun close() { engine?.release(); engine = null }
}
