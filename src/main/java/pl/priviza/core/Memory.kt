package pl.priviza.core

/**
 * One entry the user approved. eventDate is an ISO date (yyyy-MM-dd) and only EVENT entries carry
 * it; private entries are never put into a prompt, a semantic search or a follow-up.
 */
data class Memory(
    val id: String,
    val text: String,
    val createdAt: Long,
    val private: Boolean = false,
    val kind: MemoryKind = MemoryKind.PREFERENCE,
    val eventDate: String? = null,
    val followUpOffered: Boolean = false,
)
