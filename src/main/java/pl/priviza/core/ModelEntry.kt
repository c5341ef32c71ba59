/*
 * Value recording one bundle file's path, byte size and sha256 string.
 */
package pl.priviza.core

data class ModelEntry(val path: String, val bytes: Long, val sha256: String)
