/*
 * Value holding a bundle's id, title, target, file entries and license note.
 */
package pl.priviza.core

data class ModelBundle(val id: String, val title: String, val target: String, val directory: Boolean, val entries: List<ModelEntry>, val licenseNote: String)
