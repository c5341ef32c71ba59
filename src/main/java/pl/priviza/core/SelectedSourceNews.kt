/*
 * Searches a set of news sources for headlines matching a query, then enriches the best few with
 * article metadata. search downloads each source's home page in parallel, ranks its links with
 * headlines, picks up to three items and fetches each article for detail. fetch is the shared
 * downloader, checking the allowed callback and the source's rules on every hop and during reads.
 */
package pl.priviza.core

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

class SelectedSourceNews {
    suspend fun search(query: String, sources: Set<NewsSource>, allowed: () -> Boolean): NewsReport = coroutineScope {
        // Fails before any network work if allowed returns false.
        check(allowed()) { "Internet wyłączony" }
        val bad = ArrayList<NewsSource>()
        val lists = sources.map { s -> async(Dispatchers.IO) {
            // Cancellation is rethrown so the scope stops. Any other failure becomes null, and the
            // next line moves that source into bad.
            try { s to headlines(s, fetch(s.home, s, allowed), query) } catch (e: CancellationException) { throw e } catch (e: Exception) { s to null }
        }}.awaitAll().mapNotNull { if (it.second == null) { bad += it.first; null } else it }
        // Round-robin over the sources: first headline of each source, then the second, and so on
        val top = (0..2).flatMap { i -> sources.mapNotNull { s -> lists.firstOrNull { it.first == s }?.second?.getOrNull(i) } }.take(3)
        // A failed article fetch keeps the plain item, so detailed has the same order and size as
        // top.
        val detailed = top.map { item -> async(Dispatchers.IO) { try { detail(item, fetch(item.url, item.source, allowed)) } catch (e: CancellationException) { throw e } catch (e: Exception) { item } } }.awaitAll()
        NewsReport(detailed, bad, ZonedDateTime.now())
    }

    private suspend fun fetch(initial: String, source: NewsSource, allowed: () -> Boolean): String = withContext(Dispatchers.IO) {
        var url = initial
        // Redirects are counted within four attempts, and running out of attempts reaches the
        // error below the loop.
        repeat(4) {
            currentCoroutineContext().ensureActive()
            // Re-checked per hop, so a redirect to a URL the source does not allow throws.
            check(allowed() && source.allows(url))
            val connection = (URI(url).toURL().openConnection() as HttpURLConnection)
            // Redirects are followed by hand so each target passes the check above.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.setRequestProperty("User-Agent", "PriviZa/0.1 (on-demand public news reader)")
            // Disconnects the connection as soon as this fetch gets cancelled, unblocking pending I/O
            val cancellation = this@withContext.launch(Dispatchers.IO) { try { awaitCancellation() } finally { connection.disconnect() } }
            try {
                // A 3xx resolves Location against the current URL, so relative targets work, and a
                // missing header throws.
                when (connection.responseCode) {
                    in 300..399 -> url = URI(url).resolve(connection.getHeaderField("Location") ?: error("Brak przekierowania")).toString()
                    200 -> {
                        check((connection.contentType ?: "").contains("text/html", true))
                        return@withContext connection.inputStream.use { input ->
                            val out = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                            // 2 shl 20 is 2,097,152 bytes, so larger bodies throw. allowed is
                            // re-checked per chunk, so switching it off aborts a download midway.
                            while (true) { currentCoroutineContext().ensureActive(); check(allowed()); val n = input.read(buffer); if (n < 0) break; if (out.size() + n > 2 shl 20) error("Strona zbyt duża"); out.write(buffer,0,n) }
                            // Decoded as UTF-8 whatever charset the server declares.
                            out.toByteArray().toString(Charsets.UTF_8)
                        }
                    }
                    else -> throw IllegalStateException("Check failed.")
                }
            } finally { cancellation.cancel(); connection.disconnect() }
        }
        error("Zbyt wiele przekierowań")
    }

    companion object {
        /**
         * The URI constructor below can throw for unusual hrefs, and search then marks the whole
         * source as bad.
         */
        @Throws(URISyntaxException::class)
        fun headlines(source: NewsSource, html: String, query: String): List<NewsItem> {
            // Keeps normalized query words longer than two characters, minus the listed filler
            // words.
            val tokens = LocalInfoRouter.normalize(query).split(' ').filter { it.length > 2 && it !in setOf("temat","informacje","wiadomosci","onet","interia","wyborcza") }
            val scored = Jsoup.parse(html, source.home).select("a[href]").mapNotNull { a ->
                val title = a.text().trim(); val url = a.absUrl("href").substringBefore('#')
                // Score is the count of tokens found in the normalized title. For example, tokens
                // sejm and ustawa against a title containing only sejm gives 1.
                if (title.length !in 25..220 || !source.allows(url) || (URI(url).path ?: "").length < 10) null else NewsItem(source, title, url) to tokens.count { LocalInfoRouter.normalize(title).contains(it) }
            }.distinctBy { it.first.url }
            // With no tokens, every link passes. Otherwise zero scores are dropped, and the stable
            // sort keeps page order among ties.
            return scored.filter { tokens.isEmpty() || it.second > 0 }.sortedByDescending { it.second }.map { it.first }.take(3)
        }
        fun detail(item: NewsItem, html: String): NewsItem {
            val document = Jsoup.parse(html, item.url)
            // Missing og:description yields an empty excerpt.
            val text = document.selectFirst("meta[property=og:description]")?.attr("content").orEmpty().replace("\\s+".toRegex(), " ").trim().take(180)
            // Kept as raw text, not parsed as a date.
            val date = document.selectFirst("meta[property=article:published_time]")?.attr("content").orEmpty().take(50)
            return item.copy(excerpt = text, published = date)
        }
    }
}
