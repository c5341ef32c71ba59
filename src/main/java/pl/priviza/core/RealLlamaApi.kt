/*
 * Implements LlamaNativeApi as a singleton by forwarding each call to LlamaBridge with the same
 * arguments. The only adaptation is generateImage, which unpacks the RgbImage into its pixel
 * bytes, width and height before the native call.
 */
package pl.priviza.core

object RealLlamaApi : LlamaNativeApi {
    override fun load(path: String) = LlamaBridge.load(path)
    override fun threads(handle: Long, count: Int) = LlamaBridge.threads(handle, count)
    override fun countTokens(handle: Long, text: String) = LlamaBridge.countTokens(handle, text)
    override fun begin(handle: Long) = LlamaBridge.begin(handle)
    override fun generate(handle: Long, prompt: String, callback: TokenCallback, maximum: Int) = LlamaBridge.generate(handle, prompt, callback, maximum)
    override fun generateImage(handle: Long, projector: String, image: RgbImage, prompt: String,
                               callback: TokenCallback, maximum: Int) =
        LlamaBridge.generateImage(handle, projector, image.pixels, image.width, image.height, prompt, callback, maximum)
    override fun cancel(handle: Long) = LlamaBridge.cancel(handle)
    override fun free(handle: Long) = LlamaBridge.free(handle)
}
