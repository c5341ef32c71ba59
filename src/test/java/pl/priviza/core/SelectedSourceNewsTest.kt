/*
 * Exercises news lookup end to end: a search over chosen portals served by the NewsStandIn class
 * rule, the internet switch that the search consults at the start and again later, the link filter
 * applied to a portal's headline HTML, and the phrase parser that turns a spoken request into a
 * news query, an empty topic or null.
 */
package pl.priviza.core

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test

/**
 * Runs against the news portals' stand-in (stubs/news), reached through surefire's
 * -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore settings; Interia is marked down there.
 */
class SelectedSourceNewsTest {
    companion object {
        @JvmField @ClassRule val news = NewsStandIn()
    }

    @Test fun newsPhraseFetchesHeadlinesExcerptsAndLinksAndNamesUnavailableSource() = runBlocking {
        val query = LocalInfoRouter.newsQuery("Jakie są najnowsze wiadomości?")!!
        val report = SelectedSourceNews().search(query, NewsSource.entries.toSet()) { true }
        assertEquals(listOf(NewsSource.INTERIA), report.unavailable)
        // First headline of each available portal; Onet's link goes through a same-domain redirect.
        assertEquals(listOf(NewsSource.ONET, NewsSource.WP, NewsSource.WYBORCZA), report.items.map { it.source })
        assertEquals("Nowy rozkład jazdy: więcej pociągów między Krakowem a Warszawą", report.items[0].title)
        assertTrue(report.items[0].excerpt.startsWith("Od niedzieli na trasie Kraków – Warszawa"))
        assertEquals("2025-03-14T07:45:00+01:00", report.items[0].published)
        report.items.forEach {
            // Each link, including Onet's redirect target, must still pass its own portal's allows
            // check; the URL is the assertion message, so a failure names the link.
            assertTrue(it.url, it.source.allows(it.url))
            assertTrue(it.url, it.excerpt.isNotBlank() && it.published.isNotBlank())
        }
    }

    @Test fun internetOffIsRefusedAndSwitchingItOffStopsFetching() = runBlocking {
        val off = runCatching { SelectedSourceNews().search("", setOf(NewsSource.WP)) { false } }
        assertTrue(off.exceptionOrNull() is IllegalStateException)
        // Allowed only for the first check: every later request sees the switch off.
        val calls = AtomicInteger()
        // The counter makes call 1 return true and all later calls false, so the search passes its
        // opening check and returns a report instead of throwing, with each source listed as
        // unavailable in the order given.
        val report = SelectedSourceNews().search("", setOf(NewsSource.ONET, NewsSource.WP)) { calls.incrementAndGet() == 1 }
        assertTrue(report.items.isEmpty())
        assertEquals(listOf(NewsSource.ONET, NewsSource.WP), report.unavailable)
    }

    @Test fun headlinesKeepOnlyHttpsLinksOnThePortalsDomain() {
        val html = """
            <a href="/sport">Sport</a>
            <a href="http://wiadomosci.onet.pl/kraj/pociagi-bez-szyfrowania/a2">Pociągi: link bez szyfrowania połączenia</a>
            <a href="https://onet.pl.zly.example/kraj/pociagi/a3">Pociągi z obcej domeny udającej portal</a>
            <a href="https://zlyonet.pl/kraj/pociagi-podrobione/a4">Pociągi z domeny o podobnej nazwie</a>
            <a href="https://wiadomosci.onet.pl:8443/kraj/pociagi-port/a5">Pociągi na porcie innym niż domyślny</a>
            <a href="https://www.onet.pl/a1">Pociągi pod adresem o zbyt krótkiej ścieżce</a>
            <a href="/kraj/pociagi-opoznione-w-calym-kraju/a1">Pociągi opóźnione w całym kraju po awarii</a>
            <a href="https://www.onet.pl/kraj/pociagi-opoznione-w-calym-kraju/a1#komentarze">Komentarze: pociągi opóźnione w całym kraju</a>
            <a href="https://wiadomosci.onet.pl/swiat/szczyt-klimatyczny/b1">Szczyt klimatyczny zakończył się bez porozumienia</a>
        """
        val url = "https://www.onet.pl/kraj/pociagi-opoznione-w-calym-kraju/a1"
        assertEquals(listOf(url), SelectedSourceNews.headlines(NewsSource.ONET, html, "pociągi").map { it.url })
        // Generic words are no query: every allowed link stays, in page order.
        assertEquals(
            listOf(url, "https://wiadomosci.onet.pl/swiat/szczyt-klimatyczny/b1"),
            SelectedSourceNews.headlines(NewsSource.ONET, html, "wiadomości Onet").map { it.url }
        )
        // jsoup drops user info from links; a redirect's Location keeps it and is refused.
        assertFalse(NewsSource.ONET.allows("https://ktos@wiadomosci.onet.pl/kraj/pociagi-user/a6"))
    }

    @Test fun newsPhrases() {
        assertEquals("", LocalInfoRouter.newsQuery("Co nowego w wiadomościach?"))
        // After "w internecie" the rest becomes the query, lower-cased and with Polish diacritics
        // folded: "pogodę w Gdańsku" gives "pogode w gdansku".
        assertEquals("pogode w gdansku", LocalInfoRouter.newsQuery("Sprawdź w internecie pogodę w Gdańsku"))
        assertNull(LocalInfoRouter.newsQuery("Sprawdź w internetowym sklepie"))
        assertNull(LocalInfoRouter.newsQuery("Jaka jest pogoda?"))
    }
}
