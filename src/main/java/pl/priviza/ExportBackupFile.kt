package pl.priviza

import android.net.Uri
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import pl.priviza.core.EncryptedBackup
import pl.priviza.core.PersonalityProfile

/** Szyfruje prywatną kopię zapasową, zeruje jawne bajty po zaszyfrowaniu i zaszyfrowane po zapisie. */
internal suspend fun CoroutineScope.exportBackupFile(
    model: CompanionViewModel,
    includeHistory: Boolean,
    profile: PersonalityProfile,
    wake: Float,
    includeMoods: Boolean,
    password: CharArray,
    destination: Uri
) {
    val memoryPayload = JSONObject(model.memory.export())
    val historyMessages = if (includeHistory) {
        model.journal.backupDays()
    } else {
        emptyList()
    }
    val moodMessages = if (includeMoods) {
        model.moodHistory.list()
    } else {
        emptyList()
    }
    val plainJson = EncryptedBackup.encode(
        memoriesJson = memoryPayload,
        profile = profile,
        rate = wake,
        days = historyMessages,
        moods = moodMessages
    )
    // The finally block wipes the plain JSON even when sealing throws.
    val sealedBytes = try {
        EncryptedBackup.seal(plainJson, password)
    } finally {
        plainJson.fill(0)
    }
    try {
        // Checked after sealing so that a cancelled export never opens or truncates the
        // destination.
        ensureActive()
        // "wt" truncates existing content, and a null stream turns into an error instead of a
        // silent skip.
        model.getApplication<android.app.Application>().contentResolver
            .openOutputStream(destination, "wt")
            ?.use { output: OutputStream -> output.write(sealedBytes) }
            ?: error("Brak lokalnego pliku")
    } finally {
        sealedBytes.fill(0)
    }
}
