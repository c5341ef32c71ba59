package pl.priviza

import android.app.Application
import android.net.Uri

suspend fun CompanionViewModel.writeMemories(uri: Uri, json: String) {
    // "wt" truncates old content. A null stream becomes an exception, not a silent skip.
    getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.use { it.write(json.toByteArray()) } ?: throw IllegalStateException("Brak pliku")
}
