/*
 * Holds the collected news items, the sources that could not be read, and the check time.
 */
package pl.priviza.core

import java.time.ZonedDateTime

data class NewsReport(
    val items: List<NewsItem>,
    val unavailable: List<NewsSource>,
    val checkedAt: ZonedDateTime
)
