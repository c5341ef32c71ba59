/*
 * Turns a stream of 512-sample frames into complete utterances. A ring buffer always holds the
 * latest 5120 samples. When the VAD first reports speech, that history is copied oldest-first into
 * the utterance buffer, and every later frame, voiced or not, is appended. An utterance closes
 * after silenceFrames consecutive non-speech frames, or when the buffer fills. A copy is returned
 * only if at least minimumSpeechFrames voiced frames occurred. Otherwise the audio is dropped.
 */
package pl.priviza.core

import kotlin.math.min

/** Zamienia ciągłe ramki mikrofonu na pojedyncze potwierdzone wypowiedzi. */
class AudioSegmenter(
    private val vad: VadEngine,
    private val maximumSamples: Int = 320_000,
    private val silenceFrames: Int = 22, // ~0,7 s ciszy na końcu wypowiedzi.
    private val minimumSpeechFrames: Int = 5, // ~160 ms mowy.
    private val onSpeechStarted: () -> Unit = {}
) {
    // The default holds 320_000 samples, which is 20 s at 16 kHz.
    private val buffer = FloatArray(maximumSamples)
    // 5120 samples is exactly ten 512-sample frames.
    private val preRoll = FloatArray(5120) // ~320 ms przed potwierdzonym startem.
    // This is the next write position in preRoll, which is also where its oldest sample sits.
    private var ringOffset = 0
    private var size = 0
    private var silence = 0
    private var voiced = 0

    init {
        // The buffer must fit the pre-roll plus at least one frame.
        require(maximumSamples >= preRoll.size + 512)
        require(silenceFrames > 0 && minimumSpeechFrames > 0)
    }

    fun accept(frame: FloatArray): FloatArray? {
        require(frame.size == 512) // Wymaganie modelu Silero przy 16 kHz.
        val speech = vad.isSpeech(frame)
        if (speech && size == 0) {
            // With ringOffset 1536, buffer[0] takes preRoll[1536], and the copy wraps around to
            // preRoll[1535] last.
            for (index in preRoll.indices) {
                buffer[index] = preRoll[(ringOffset + index) % preRoll.size]
            }
            size = preRoll.size
        }

        var completed: FloatArray? = null
        if (speech || size > 0) {
            // With the defaults, 320_000 - 5120 leaves room for exactly 615 frames, so the clamp
            // cuts only when other sizes are used.
            val copy = min(frame.size, buffer.size - size)
            frame.copyInto(buffer, size, 0, copy)
            size += copy
            if (speech) {
                silence = 0
                // voiced counts every voiced frame in the utterance, not a consecutive run, so the
                // callback fires once, on the fifth one by default.
                voiced++
                if (voiced == minimumSpeechFrames) onSpeechStarted()
            } else {
                silence++
            }
            // silence resets on each voiced frame. 22 consecutive frames of 32 ms each is about
            // 704 ms.
            if (silence >= silenceFrames || size == buffer.size) {
                if (voiced >= minimumSpeechFrames) {
                    completed = buffer.copyOf(size)
                }
                buffer.fill(0f)
                size = 0
                silence = 0
                voiced = 0
            }
        }
        // Every frame is written to the ring after being handled, including speech frames.
        frame.copyInto(preRoll, ringOffset)
        ringOffset = (ringOffset + frame.size) % preRoll.size
        return completed
    }

    // Passing resetVad = false discards the audio but keeps the VAD's internal state.
    fun clear(resetVad: Boolean = true) {
        buffer.fill(0f)
        preRoll.fill(0f)
        ringOffset = 0
        size = 0
        silence = 0
        voiced = 0
        if (resetVad) vad.reset()
    }
}
