package pl.priviza

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import pl.priviza.core.SelfReportedMood

// This excerpt is one section of a larger view model that manages the companion's
// state, backup preview and restore, and the trend statistics. It holds the backup
// preview and restore flows and the trend refresh, and uses these members declared elsewhere:
//   fun applyPersonality(profile: PersonalityProfile)
//   fun setMoodHistoryEnabled(value: Boolean)
//   fun setMoodTrendsEnabled(value: Boolean)
//   fun setInitiativeEnabled(value: Boolean)
//   fun setFollowUpEnabled(value: Boolean)
//   fun setSemanticEnabled(value: Boolean)
//   private fun clearPendingMemory()
//   private fun clearConversationContext()
//   fun stopCamera()
//   fun setInternetEnabled(value: Boolean)
//   fun discardBackup()
//   private fun localBackupUri(uri: Uri)
//   fun interrupt()
//   fun stopMicrophone()
class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var ui: StateFlow<UiState>
    private lateinit var mutable: MutableStateFlow<UiState>
    private lateinit var moodContext: SelfReportedMood

    private var trendJob: Job? = null
    private var trendVersion = 0L
    private var backupJob: Job? = null
    private var backupVersion = 0L
    private var lastApprovedMemoryId: String? = null

    fun setTrendsEnabled(value: Boolean) {
        // Bumping the version makes any trend job already running drop its result, even if it
        // finishes before the cancel takes effect.
        trendVersion++
        trendJob?.cancel()
        trendJob = null
        mutable.update { state ->
            state.copy(
                trendsEnabled = value,
                trendsStatus = if (value) "Odśwież statystyki lokalnego dziennika" else "Statystyki wyłączone",
                trendsSummary = null,
            )
        }
        if (value) refreshTrends()
    }

    fun refreshTrends() {
        // Returns without touching the status or summary while trends are off, so a disabled panel
        // keeps its "off" text.
        if (!ui.value.trendsEnabled) return

        trendVersion++
        val version = trendVersion
        trendJob?.cancel()

        mutable.update {
            it.copy(
                trendsSummary = null,
                trendsStatus = "Odczytuję lokalne metadane…",
            )
        }

        // Every cancel of this job comes after a version bump, so the version check in the catch
        // also discards the cancellation itself without writing an error status.
        trendJob = viewModelScope.launch {
            try {
                // Entries are sorted by timestamp, oldest first, before moodTrendSummary sees
                // them.
                val data = withContext(Dispatchers.IO) {
                    // Trends read timestamps and levels only, never the full journal text.
                    CompanionStore(getApplication()).readMoodContextEntries()
                        .map { entry -> Pair(entry.timestamp, entry.level) }
                        .sortedBy { it.first }
                }
                if (version != trendVersion) return@launch
                mutable.update {
                    it.copy(
                        trendsStatus = "Statystyki są obliczone lokalnie, bez ponownego wysyłania historii.",
                        trendsSummary = moodTrendSummary(data),
                    )
                }
            } catch (error: Exception) {
                if (version != trendVersion) return@launch
                mutable.update {
                    it.copy(
                        trendsStatus = "Nie mogę obliczyć statystyk z bieżącego dziennika.",
                    )
                }
            }
        }
    }

    fun previewBackup(uri: Uri, password: CharArray) {
        discardBackup()
        // Captured after discardBackup(); if backupVersion changes before the job ends, the
        // preview, the error message and the busy reset are all dropped.
        val version = backupVersion
        mutable.update {
            it.copy(
                backupBusy = true,
                backupMessage = "Odszyfrowuję i sprawdzam format…",
            )
        }
        backupJob = viewModelScope.launch {
            try {
                localBackupUri(uri)
                val archive = withContext(Dispatchers.IO) { readBackupArchive(getApplication(), uri, password) }
                if (version != backupVersion) return@launch
                mutable.update {
                    it.copy(
                        backupPreview = archive,
                        backupMessage = "Podgląd w RAM. Wybierz dane i zatwierdź przywrócenie. Nic nie zapisano.",
                    )
                }
            } catch (error: CancellationException) {
                // A cancelled preview only clears the busy flag below.
            } catch (error: Exception) {
                if (version != backupVersion) return@launch
                mutable.update {
                    it.copy(
                        backupMessage = "Nie można odczytać backupu: błędne hasło, uszkodzony/nieobsługiwany plik lub dostawca spoza pamięci telefonu/Downloads. Nic nie przywrócono.",
                    )
                }
            } finally {
                // Wipes the caller's array on every outcome, including cancellation, so the same
                // array cannot be passed in again.
                password.fill('\u0000')
                if (version == backupVersion) {
                    mutable.update { it.copy(backupBusy = false) }
                }
            }
        }
    }

    fun restoreBackup(
        selected: Set<String>,
        restoreProfile: Boolean,
        restoreJournal: Boolean,
        restoreMoods: Boolean = false,
    ) {
        val archive = ui.value.backupPreview ?: return
        // Only memories whose id is in selected are restored; an empty selection skips the memory
        // consent check entirely.
        val memories = archive.memories.filter { it.id in selected }
        // Consent checks run before anything is stopped, so a rejected restore leaves live
        // features and the preview untouched.
        if (memories.isNotEmpty() && !ui.value.memoryEnabled) {
            mutable.update { it.copy(backupMessage = "Przed wyborem pliku włącz pamięć osobną zgodą, jeśli chcesz przywracać wspomnienia.") }
            return
        }
        if (restoreJournal && !ui.value.journalEnabled) {
            mutable.update { it.copy(backupMessage = "Włącz dziennik osobną zgodą przed przywróceniem jego zdarzeń.") }
            return
        }

        // Stop every live input and optional feature before stored data is replaced.
        clearPendingMemory()
        clearConversationContext()
        lastApprovedMemoryId = null
        interrupt()
        stopCamera()
        stopMicrophone()
        setInitiativeEnabled(false)
        setFollowUpEnabled(false)
        setSemanticEnabled(false)
        // Besides turning trends off, this bumps trendVersion, so a trend job still running cannot
        // write stats from the data about to be replaced.
        setTrendsEnabled(false)
        setInternetEnabled(false)
        setMoodHistoryEnabled(false)
        setMoodTrendsEnabled(false)
        moodContext.setEnabled(false)
        applyPersonality(ui.value.personality.copy(websiteAccess = false, hotWordEnabled = false))
        mutable.update {
            it.copy(
                awaitingTool = false,
                memoryExpiryHint = null,
            )
        }

        discardBackup()
        val version = backupVersion
        mutable.update {
            it.copy(
                backupBusy = true,
                backupMessage = "Przywracam zatwierdzone dane…",
            )
        }
        backupJob = viewModelScope.launch {
            try {
                val applied = runBackupRestore(archive, memories, version, restoreProfile, restoreJournal, restoreMoods)
                // The mood check-in is reset only when runBackupRestore reports the data was
                // applied.
                if (applied) resetMoodCheckIn(archive.moodCheckInEnabled)
            } finally {
                if (version == backupVersion) {
                    // The preview is cleared even when the restore fails, so a retry needs a new
                    // previewBackup.
                    mutable.update { it.copy(backupPreview = null, backupBusy = false) }
                }
            }
        }
    }

}
