/*
 * Converts 16-bit PCM samples to floats and emits each full 512-sample frame; leftover samples
 * carry over between accept calls until clear.
 */
package pl.priviza.core

class PcmFrameAssembler {
    private val pending = FloatArray(512)
    private var size = 0

    fun accept(samples: ShortArray, count: Int, onFrame: (FloatArray) -> Unit) {
        require(count in 0..samples.size)
        for (i in 0 until count) {
            pending[size++] = samples[i] / 32768f
            if (size == pending.size) {
                // The callback gets a copy that is zeroed once it returns, so it must not keep the
                // array.
                val frame = pending.copyOf()
                pending.fill(0f)
                size = 0
                try {
                    onFrame(frame)
                } finally {
                    frame.fill(0f)
                }
            }
        }
    }

    fun clear() {
        pending.fill(0f)
        size = 0
    }
}
