/*
 * Runs a command-line smoke check that prints the device time, confirms an all-disabled search
 * fails, then searches each news source alone and prints one JSON summary line per source.
 */
package pl.priviza

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import pl.priviza.core.LocalInfoRouter
import pl.priviza.core.NewsSource
import pl.priviza.core.SelectedSourceNews

object NativeInformationSmoke {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking {
        println("DEVICE_TIME ${LocalInfoRouter.timeAnswer()}")
        val client = SelectedSourceNews()
        // A search with every source disabled must be rejected.
        check(runCatching { client.search("", NewsSource.entries.toSet()) { false } }.isFailure)
        println("DISABLED_REQUEST_REJECTED PASS")
        NewsSource.entries.forEach { source ->
            val report = withTimeout(30_000) {
                client.search("", setOf(source)) { true }
            }
            // allowedLinks uses all, so an empty item list still reports true.
            println(
                JSONObject()
                    .put("source", source.domain)
                    .put("publicHeadlines", report.items.size)
                    .put("unavailable", report.unavailable.isNotEmpty())
                    .put("allowedLinks", report.items.all { source.allows(it.url) })
                    .put("publicLeads", report.items.count { it.excerpt.isNotBlank() })
                    .put("checkedAt", report.checkedAt.toString())
            )
        }
        println("SOURCE_HTTP_CHECK_DONE; INSTALLED_APP_UI NOT_TESTED")
    }
}
