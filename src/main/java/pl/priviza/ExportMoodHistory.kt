package pl.priviza

import android.net.Uri

/** Zapisuje eksport do wskazanego pliku; nie wysyła go do sieci. */
suspend fun CompanionViewModel.writeMoodHistory(uri: Uri, bytes: ByteArray) {
    // "wt" truncates the target. A missing stream throws instead of writing nothing.
    getApplication<android.app.Application>().contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) } ?: throw IllegalStateException("Brak lokalnego pliku")
}
