package pl.priviza.core

/**
 * Contract for a yes/no speech check on a buffer of float samples, with a separate reset call.
 */
interface VadEngine {
    fun isSpeech(samples: FloatArray): Boolean
    fun reset()
}
