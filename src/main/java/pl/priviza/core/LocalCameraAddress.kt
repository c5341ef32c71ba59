/*
 * Parses a camera URL and accepts it only with scheme http, https or rtsp, no user info or
 * fragment, and a dotted IPv4 host in 10/8, 172.16/12 or 192.168/16; otherwise it throws.
 */
package pl.priviza.core

import java.net.URI

/** Dopuszcza wyłącznie prywatne adresy IPv4. Accepts only private IPv4 addresses. */
object LocalCameraAddress {
    fun parse(value: String): URI {
        val uri = URI(value.trim())
        require(uri.scheme in setOf("http", "https", "rtsp") &&
            uri.userInfo == null && uri.fragment == null)
        val host = checkNotNull(uri.host) { "Wpisz lokalny adres IPv4 kamery" }
        val octets = host.split('.')
        require(octets.size == 4 && octets.all {
            it.isNotEmpty() && it.all(Char::isDigit) && it.toIntOrNull() in 0..255
        })
        val bytes = octets.map(String::toInt)
        val local = bytes[0] == 10 || bytes[0] == 172 && bytes[1] in 16..31 ||
            bytes[0] == 192 && bytes[1] == 168
        require(local)
        require(uri.port == -1 || uri.port in 1..65_535)
        return uri
    }
}
