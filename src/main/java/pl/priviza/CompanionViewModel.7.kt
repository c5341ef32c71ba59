package pl.priviza

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pl.priviza.core.DeclaredMood
import pl.priviza.core.DeviceMetric
import pl.priviza.core.MoodHistoryRepository
import pl.priviza.core.MoodSample

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    internal val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable.asStateFlow()
    internal val moodHistory = MoodHistoryRepository(application)

    private var lastMoodSampleId: String? = null
    private var lastMoodSampleTime = 0L
    private var moodReadJob: Job? = null
    private var moodReadVersion = 0L

    // Metrics snapshot waiting for the file picker, paired with its expiry time (elapsedRealtime).
    private var pendingMetricExport: Pair<Long, List<DeviceMetric>>? = null

    fun exportDeviceMetrics(uri: Uri) {
        // The snapshot is taken and cleared in one step, so each picker result can use it at most
        // once, even when it has expired.
        val pending = pendingMetricExport.also { pendingMetricExport = null }
        // The expiry uses elapsedRealtime, so changing the wall clock cannot extend or cut short
        // the wait for the picker.
        if (pending == null || SystemClock.elapsedRealtime() > pending.first) {
            mutable.update { it.copy(message = "Wybór pliku trwał zbyt długo lub próbki usunięto. Eksportuj ponownie.") }
            return
        }
        viewModelScope.launch {
            try {
                localBackupUri(uri)
                withContext(Dispatchers.IO) { writeDeviceMetrics(uri, pending) }
                mutable.update {
                    it.copy(message = "Wyeksportowano diagnostykę własnego procesu, bez treści rozmów")
                }
            } catch (_: Exception) {
                mutable.update { it.copy(message = "Eksport diagnostyki nie powiódł się. Wybierz lokalną pamięć telefonu/Downloads.") }
            }
        }
    }

    fun setMoodHistoryEnabled(value: Boolean) {
        // Turning recording on is refused while a deletion is running; turning it off is always
        // allowed.
        if (value && ui.value.moodHistoryBusy) {
            mutable.update { it.copy(moodStatus = "Poczekaj na zakończenie usuwania, zanim włączysz zapis.") }
            return
        }
        // History stays off while the mood feature itself is off, whatever the caller asks.
        val effective = value && ui.value.moodEnabled
        moodHistory.setEnabled(effective)
        if (!effective) {
            setMoodTrendsEnabled(false)
            // The version bump and the cancel together retire any mood read started before
            // recording went off.
            moodReadVersion++
            moodReadJob?.cancel()
        }
        mutable.update {
            it.copy(
                moodHistoryEnabled = effective,
                moodSamples = emptyList(),
                moodStatus = if (effective) {
                    "Zapisuję tylko nowe jawne deklaracje • do180dni/1000wpisów"
                } else {
                    "Zapis wyłączony. Wcześniejsze wpisy można przeglądać i usunąć osobno."
                }
            )
        }
    }

    fun setMoodTrendsEnabled(value: Boolean) {
        moodReadVersion++
        moodReadJob?.cancel()
        mutable.update { it.copy(moodTrendsEnabled = value, moodTrends = null) }
        if (value) refreshMoodHistory()
    }

    private fun recordMoodHistory(value: DeclaredMood) {
        if (!ui.value.moodHistoryEnabled || !ui.value.moodEnabled) return
        if (ui.value.moodHistoryBusy) {
            mutable.update {
                it.copy(moodStatus = "Deklaracja pozostaje w bieżącym kontekście; zapis historii wstrzymany podczas usuwania.")
            }
            return
        }
        val sample = MoodSample(java.util.UUID.randomUUID().toString(), System.currentTimeMillis(), value)
        lastMoodSampleId = sample.id
        lastMoodSampleTime = sample.time
        // Cached samples and trends are dropped so a list without the new sample is not shown.
        mutable.update { it.copy(moodSamples = emptyList(), moodTrends = null) }
        // UNDISPATCHED runs record() right away on the calling thread until its first suspension,
        // so the write starts before this method returns.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val recorded = moodHistory.record(sample)
                // Recording can be switched off while record() runs, so the flag is read again
                // before the success status is shown.
                if (recorded && ui.value.moodHistoryEnabled) {
                    mutable.update {
                        it.copy(moodStatus = "Zapisano jawną deklarację w zaszyfrowanej historii")
                    }
                }
            } catch (_: CancellationException) {
                // Cancellation is silent; no failure status is shown.
            } catch (_: Exception) {
                mutable.update {
                    it.copy(
                        moodStatus = "Nie udało się zapisać deklaracji. Sprawdź czas telefonu lub dostęp do danych."
                    )
                }
            }
        }
    }

}
