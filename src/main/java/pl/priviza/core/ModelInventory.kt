/*
 * Pairs a bundle with its present count, byte total, status text and rollback flag.
 */
package pl.priviza.core

data class ModelInventory(
    val bundle: ModelBundle, val present: Int, val totalBytes: Long, val status: String, val rollback: Boolean,
)
