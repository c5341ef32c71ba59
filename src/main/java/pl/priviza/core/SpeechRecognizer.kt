/*
 * Contract for turning float audio samples at a given rate into text.
 */
package pl.priviza.core

interface SpeechRecognizer { suspend fun recognize(samples: FloatArray, sampleRate: Int): String }
