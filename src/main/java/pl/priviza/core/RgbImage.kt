/*
 * Packed three-bytes-per-pixel image of at most 320×320, and clear zeroes its buffer.
 */
package pl.priviza.core

data class RgbImage(val width: Int, val height: Int, val pixels: ByteArray) {
    init { require(width in 1..320 && height in 1..320 && pixels.size == width * height * 3) }
    fun clear() = pixels.fill(0)
}
