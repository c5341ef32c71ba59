package pl.priviza.core

import java.time.LocalDate

import org.json.JSONArray

/** One day of a backup with its events. */
data class BackupDay(
    val day: LocalDate,
    val events: JSONArray,
)
