/*
 * Describes the native generation operations as an interface shaped like LlamaBridge but taking an
 * RgbImage for images; the handle from load is passed to every other method.
 */
package pl.priviza.core

interface LlamaNativeApi {
    fun load(path: String): Long
    fun begin(handle: Long)
    fun generate(handle: Long, prompt: String, callback: TokenCallback, maximum: Int): Int
    fun generateImage(
        handle: Long,
        projector: String,
        image: RgbImage,
        prompt: String,
        callback: TokenCallback,
        maximum: Int
    ): Int
    fun cancel(handle: Long)
    fun threads(handle: Long, count: Int)
    fun countTokens(handle: Long, text: String): Int
    fun free(handle: Long)
}
