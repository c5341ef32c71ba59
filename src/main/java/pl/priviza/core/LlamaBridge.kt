/*
 * Exposes native text and image generation through JNI, loading the library once on first access
 * to the object; calls after load take the Long handle that load returned.
 */
package pl.priviza.core

// Nakładka JNI nad natywną biblioteką "companion"; tokeny wracają przez TokenCallback.
object LlamaBridge {
    init {
        System.loadLibrary("companion")
    }

    external fun load(path: String): Long

    external fun begin(handle: Long)

    external fun generate(handle: Long, prompt: String, callback: TokenCallback, maximum: Int): Int

    /**
     * Takes raw pixel bytes with width and height, unlike LlamaNativeApi, which takes an RgbImage.
     */
    external fun generateImage(
        handle: Long, projector: String, pixels: ByteArray, width: Int, height: Int,
        prompt: String, callback: TokenCallback, maximum: Int
    ): Int

    external fun cancel(handle: Long)

    external fun threads(handle: Long, count: Int)

    external fun countTokens(handle: Long, text: String): Int

    external fun free(handle: Long)
}
