package pl.priviza.core

import java.io.IOException

/**
 * Callback that receives each token as UTF-8 bytes and may throw IOException or
 * InterruptedException.
 */
fun interface TokenCallback {
    @Throws(IOException::class, InterruptedException::class)
    fun onToken(tokenUtf8: ByteArray)
}
