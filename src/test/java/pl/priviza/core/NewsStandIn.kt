package pl.priviza.core

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.rules.ExternalResource

/**
 * Starts the news portals' stand-in (stubs/news) on 127.0.0.1:443 for a test class and stops it
 * afterwards; the JVM reaches it through surefire's hosts file and trust store settings.
 */
class NewsStandIn : ExternalResource() {
    private var server: Process? = null

    override fun before() {
        server = ProcessBuilder("python3", File("stubs/news/news_server.py").absolutePath)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Another build's stand-in may already hold the port: then that one answers.
        val deadline = System.currentTimeMillis() + 15_000
        while (runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isFailure) {
            check(System.currentTimeMillis() < deadline) { "news stand-in did not start" }
            Thread.sleep(100)
        }
    }

    override fun after() {
        server?.destroy()
        server?.waitFor()
    }
}
