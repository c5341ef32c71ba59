package pl.priviza

import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pl.priviza.core.Command
import pl.priviza.core.InitiativeReason
import pl.priviza.core.InteractionJournal
import pl.priviza.core.JournalEvent
import pl.priviza.core.NewsSource
import pl.priviza.core.SherpaSynthesizer

class CompanionViewModel(application: android.app.Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable.asStateFlow()
    private val settings = application.getSharedPreferences("companion", Context.MODE_PRIVATE)
    private val journal = InteractionJournal(application)
    private var backupJob: Job? = null; private var backupVersion = 0L
    private val tts = SherpaSynthesizer(application)

    fun setInternetEnabled(value: Boolean) {
        settings.edit().putBoolean("internet", value).apply()
        if (!value) interrupt()
        mutable.update { it.copy(internetEnabled = value) }
    }

    fun setNewsSource(source: NewsSource, value: Boolean) {
        // Adding a source already present, or removing an absent one, leaves the set unchanged,
        // but it is still saved and interrupt still runs.
        val selected = if (value) ui.value.newsSources + source else ui.value.newsSources - source
        settings.edit().putStringSet("newsSources", selected.map { it.name }.toSet()).apply()
        interrupt()
        mutable.update { it.copy(newsSources = selected) }
    }

    fun discardBackup() {
        // Bumping the version makes any running export stop touching the UI state.
        backupVersion++
        backupJob?.cancel()
        backupJob = null
        mutable.update {
            val status = when {
                // A busy export is reported as cancelled and may leave partial output, while an
                // idle preview is only dropped.
                it.backupBusy -> "Operacja anulowana. Zapisane części lub niekompletny plik mogą pozostać; sprawdź dane przed ponowieniem."
                it.backupPreview != null -> "Podgląd backupu usunięty z sesji."
                else -> it.backupStatus
            }
            it.copy(backupBusy = false, backupPreview = null, backupStatus = status)
        }
    }

    // Only document providers of local storage and Downloads are accepted as backup targets.
    private fun localBackupUri(uri: Uri) = require(uri.scheme == "content" && uri.authority in setOf("com.android.externalstorage.documents", "com.android.providers.downloads.documents"))
    fun exportBackup(uri: Uri, password: CharArray, includeJournal: Boolean, includeMoods: Boolean = false) {
        // Discarding first cancels any earlier export and bumps the version, so the value captured
        // here marks this export as current until the next discard or export.
        discardBackup(); val version = backupVersion
        // The profile and rate are read before launching, so the export uses the values at request
        // time.
        val profile = ui.value.personality
        val rate = ui.value.speechRate
        mutable.update { it.copy(backupBusy = true, backupStatus = "Szyfruję wybrane dane…") }
        backupJob = viewModelScope.launch {
            try {
                // A rejected URI throws inside the try, so it ends with the failure status instead
                // of crashing.
                localBackupUri(uri)
                withContext(Dispatchers.IO) { writeEncryptedBackup(includeJournal, profile, rate, includeMoods, password, uri) }
                // A discarded or newer export bumps the version, so a stale job never overwrites
                // the current status.
                if (version == backupVersion) mutable.update { it.copy(backupStatus = "Zapisano szyfrowany backup. Hasło nie jest zapisane w aplikacji. Plik pozostaje pod Twoją kontrolą.") }
            } catch (e: CancellationException) { /* Cancellation ends the export without an error status. */ } catch (e: Exception) { if (version == backupVersion) mutable.update { it.copy(backupStatus = "Nie udało się zapisać backupu. Wybierz pamięć telefonu/Downloads, sprawdź hasło i limit64MB/365dni. Przerwany plik może być niekompletny.") } }
            finally { password.fill('\u0000'); if (version == backupVersion) mutable.update { it.copy(backupBusy = false) } }
        }
    }

    private fun record(event: JournalEvent, durationMs: Long = 0, characters: Int = 0, command: Command? = null, initiativeReason: InitiativeReason? = null) {
        if (!journal.enabled) {
            return
        }
        // The state and time are captured when the event happens, so later UI changes do not alter
        // what is logged.
        val snapshot = ui.value
        val timestamp = System.currentTimeMillis()
        // Starting undispatched runs the journal call on the caller's thread up to its first
        // suspension, instead of waiting for a later dispatch.
        viewModelScope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
            try {
                journal.record(
                    event = event,
                    llmSize = snapshot.llmSize,
                    voiceName = snapshot.voiceName,
                    state = snapshot.state,
                    durationMs = durationMs,
                    characters = characters,
                    command = command,
                    timestamp = timestamp,
                    initiativeReason = initiativeReason
                )
            } catch (e: Exception) {
                mutable.update { echo ->
                    echo.copy(
                        notice = "Nie udało się zapisać dziennika. Dane rozmowy pozostają niezapisane."
                    )
                }
            }
        }
    }
    val playbackActive: Boolean get() = tts.playbackActive
    }
