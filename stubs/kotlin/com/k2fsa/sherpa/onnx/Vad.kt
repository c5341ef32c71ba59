// Stand-in for sherpa-onnx's Vad with the Silero model (the native library isn't served here): the
// speech probability of a window comes from its energy, 0 at -45 dBFS or below rising to 1 at -20 dBFS.
// Only the members the app calls.
package com.k2fsa.sherpa.onnx

import kotlin.math.log10
import kotlin.math.sqrt

data class SileroVadModelConfig(var model: String = "", var windowSize: Int = 512)

data class VadModelConfig(
    var sileroVadModelConfig: SileroVadModelConfig = SileroVadModelConfig(),
    var numThreads: Int = 1,
    var debug: Boolean = false,
)

class Vad(config: VadModelConfig) {
    private val windowSize = config.sileroVadModelConfig.windowSize

    init {
        StandInModel.header(config.sileroVadModelConfig.model, "silero-vad")
    }

    fun compute(samples: FloatArray): Float {
        require(samples.size == windowSize)
        val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
        if (rms <= 0.0) return 0f
        return ((20 * log10(rms) + 45) / 25).toFloat().coerceIn(0f, 1f)
    }

    /** The energy rule keeps no state between windows. */
    fun reset() {}

    fun release() {}
}
