/*
 * Note record; id defaults to a random UUID, createdAt to the current time.
 */
package pl.priviza.core

import java.util.UUID

data class NoteItem(
    val id: String = UUID.randomUUID().toString(),
    val content: String,
    val category: String = "Zapiski",
    val createdAt: Long = System.currentTimeMillis()
)
