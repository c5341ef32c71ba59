package pl.priviza

import android.app.Application
import android.net.Uri

suspend fun CompanionViewModel.writeJournal(uri: Uri, json: String) {
    // Mode "wt" truncates the file, so a shorter export leaves no old bytes behind.
    getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.use { it.write(json.toByteArray()) } ?: throw IllegalStateException("Brak pliku eksportu")
}
