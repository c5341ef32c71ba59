// Stand-in for sherpa-onnx's OfflineTts with a Piper VITS voice (the native library isn't served here):
// each character of the text that the voice's tokens.txt knows becomes a short tone (see StandInModel),
// at the sample rate the stand-in voice file names and stretched by 1 / speed. Only the members the
// app calls.
package com.k2fsa.sherpa.onnx

import java.io.File

data class OfflineTtsVitsModelConfig(
    var model: String = "",
    var tokens: String = "",
    var dataDir: String = "",
)

data class OfflineTtsModelConfig(
    var vits: OfflineTtsVitsModelConfig = OfflineTtsVitsModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
)

data class OfflineTtsConfig(var model: OfflineTtsModelConfig = OfflineTtsModelConfig())

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(config: OfflineTtsConfig) {
    private val sampleRate: Int
    private val ids: Map<Int, Int>

    init {
        val vits = config.model.vits
        sampleRate = requireNotNull(StandInModel.header(vits.model, "piper")["sample_rate"]?.toIntOrNull()) { "Brak sample_rate" }
        require(File(vits.dataDir, "phontab").isFile) { "Brak espeak-ng-data" }
        ids = StandInModel.tokens(vits.tokens)
    }

    fun generate(text: String, sid: Int = 0, speed: Float = 1.0f): GeneratedAudio =
        generateWithCallback(text, sid, speed) { 1 }

    /** Hands each character's samples to callback as they are made; a 0 from it stops generation. */
    fun generateWithCallback(text: String, sid: Int = 0, speed: Float = 1.0f, callback: (samples: FloatArray) -> Int): GeneratedAudio {
        require(speed > 0f)
        val chunks = ArrayList<FloatArray>()
        for (codePoint in text.codePoints()) {
            val chunk = StandInModel.tone(ids[codePoint] ?: continue, sampleRate, speed)
            chunks += chunk
            if (callback(chunk) == 0) break
        }
        val samples = FloatArray(chunks.sumOf { it.size })
        var offset = 0
        for (chunk in chunks) { chunk.copyInto(samples, offset); offset += chunk.size }
        return GeneratedAudio(samples, sampleRate)
    }

    fun release() {}
}
