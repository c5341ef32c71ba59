package pl.priviza

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import pl.priviza.core.BackupArchive
import pl.priviza.core.EncryptedBackup

suspend fun CompanionViewModel.readBackupArchive(uri: Uri, password: CharArray): BackupArchive {
    // A null stream from the resolver throws instead of returning an empty archive.
    val encrypted = getApplication<Application>().contentResolver.openInputStream(uri)?.use { EncryptedBackup.readBounded(it) }
        ?: throw IllegalStateException("Brak lokalnego pliku")
    // The ciphertext is wiped even when open fails, for example on a wrong password.
    val payload = try { EncryptedBackup.open(encrypted, password) } finally { encrypted.fill(0) }
    // Checks for cancellation before decoding. The plaintext is zeroed whether decode returns or
    // throws.
    try { currentCoroutineContext().ensureActive(); return EncryptedBackup.decode(payload) } finally { payload.fill(0) }
}
