/*
 * Flags a frame as speech when its RMS exceeds 0.012 or 3.5 times a noise floor that drifts toward
 * the RMS of quiet frames; an empty frame gives RMS 0.
 */
package pl.priviza.core

import kotlin.math.sqrt

/** Adaptive energy endpointing. */
class EnergyVad : VadEngine {
    private var noise = 0.003
    override fun reset() { noise = 0.003 }
    override fun isSpeech(samples: FloatArray): Boolean {
        var sum = 0.0
        for (s in samples) sum += s * s
        val rms = sqrt(sum / samples.size.coerceAtLeast(1))
        val speech = rms > maxOf(0.012, noise * 3.5)
        if (!speech) noise = noise * 0.97 + rms * 0.03
        return speech
    }
}
