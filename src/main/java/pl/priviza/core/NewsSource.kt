/*
 * Lists the supported news portals with a label, domain and home page, and checks whether a URL
 * belongs to a portal's domain.
 */
package pl.priviza.core

import java.net.URI
import java.util.Locale

enum class NewsSource(val label: String, val domain: String, val home: String) {
    ONET("Onet", "onet.pl", "https://www.onet.pl/"),
    WP("WP", "wp.pl", "https://www.wp.pl/"),
    INTERIA("Interia", "interia.pl", "https://www.interia.pl/"),
    WYBORCZA("Wyborcza", "wyborcza.pl", "https://wyborcza.pl/0,0.html");

    /**
     * Requires https, no user info, the default or 443 port, and the exact domain or a
     * dot-separated subdomain, so notonet.pl fails. A parse error gives false.
     */
    fun allows(url: String): Boolean = runCatching {
        val uri = URI(url)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        uri.scheme == "https" &&
            uri.rawUserInfo == null &&
            listOf(-1, 443).contains(uri.port) &&
            (host == domain || host.endsWith(".$domain"))
    }.getOrDefault(false)
}
