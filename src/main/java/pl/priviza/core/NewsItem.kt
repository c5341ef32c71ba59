/*
 * A single news headline with its source, link, and optional excerpt and publication text.
 */
package pl.priviza.core

data class NewsItem(
    val source: NewsSource,
    val title: String,
    val url: String,
    val excerpt: String = "",
    val published: String = ""
)
