/*
 * Loads the "companion" native library on first use and exposes its handle-based calls.
 */
package pl.priviza.core

object EmbeddingBridge {

    init {
        System.loadLibrary("companion")
    }

    external fun load(path: String): Long
    external fun begin(handle: Long)
    external fun cancel(handle: Long)
    external fun embed(handle: Long, text: String): FloatArray?
    external fun free(handle: Long)
}
