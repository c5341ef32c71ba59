package pl.priviza

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.MoodHistoryCodec
import pl.priviza.core.MoodHistoryRepository
import pl.priviza.core.SelfReportedMood

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(UiState())

    private val moodHistory = MoodHistoryRepository.forCurrentProcess(application)

    /**
     * Counts delete calls so that only the most recent delete clears moodLoading when it finishes.
     */
    private var moodMutationVersion = 0L

    /**
     * Counts reads. A read publishes only if no later refresh or delete has started, because
     * cancelling does not stop a list() call that has already returned.
     */
    private var moodReadVersion = 0L

    private var moodReadJob: Job? = null
    private var lastMoodSampleId: String? = null
    private val moodContext = SelfReportedMood()

    fun refreshMoodHistory() {
        val version = ++moodReadVersion
        moodReadJob?.cancel()
        moodReadJob = viewModelScope.launch {
            @Suppress("TooGenericExceptionCaught")
            try {
                val records = moodHistory.list()
                val report = if (ui.value.moodTrendsEnabled) {
                    MoodHistoryCodec.report(records, LocalDate.now(), ZoneId.systemDefault())
                } else {
                    null
                }
                // A stale read that was superseded after it finished drops its result here.
                if (version == moodReadVersion) {
                    mutable.update {
                        it.copy(
                            moodRecords = records,
                            moodHistoryStatus = "Wczytano lokalne deklaracje. Brak wpisów nie jest informacją o nastroju.",
                            moodReport = report,
                        )
                    }
                }
            } catch (cancellation: CancellationException) {
                // A cancelled read leaves the state unchanged.
            } catch (failure: Exception) {
                // On failure the shown records and report are cleared, not kept from an earlier
                // read.
                if (version == moodReadVersion) {
                    mutable.update {
                        it.copy(
                            moodHistoryStatus = "Nie można odczytać historii. Nie formułuję wniosków z brakujących danych.",
                            moodReport = null,
                            moodRecords = emptyList(),
                        )
                    }
                }
            }
        }
    }

    fun deleteMoodSample(id: String) {
        val mutation = ++moodMutationVersion
        mutable.update {
            it.copy(moodLoading = true)
        }
        // Retires any read already running, so it cannot republish the sample being deleted.
        ++moodReadVersion
        moodReadJob?.cancel()
        moodHistory.invalidateWrites()
        mutable.update {
            it.copy(
                moodRecords = emptyList(),
                moodReport = null,
            )
        }
        // Deleting the sample behind the current mood also drops it from the conversation.
        if (id == lastMoodSampleId) {
            lastMoodSampleId = null
            moodContext.clear()
            interrupt()
            clearConversationContext()
            mutable.update {
                it.copy(
                    lastMood = null,
                )
            }
        }
        viewModelScope.launch {
            @Suppress("TooGenericExceptionCaught")
            try {
                try {
                    moodHistory.delete(id)
                    // Records are reloaded only after a successful delete. On failure the list
                    // stays empty.
                    refreshMoodHistory()
                } catch (failure: Exception) {
                    mutable.update {
                        it.copy(
                            moodHistoryStatus = "Nie udało się usunąć deklaracji. Ponów usuwanie.",
                        )
                    }
                }
            } finally {
                // An older delete finishing must not hide the loading state of a newer one.
                if (mutation == moodMutationVersion) {
                    mutable.update {
                        it.copy(moodLoading = false)
                    }
                }
            }
        }
    }
}
