package pl.priviza

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pl.priviza.core.EngagementSession
import pl.priviza.core.InteractionJournal
import pl.priviza.core.JournalEvent

class CompanionViewModel(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(UiState())
    private val engagement = EngagementSession()
    private val journal = InteractionJournal(app)

    fun clearJournal() {
        setTrendsEnabled(false)
        mutable.update { it.copy(journalEnabled = false) }
        // The journal and trends flags are turned off before the clear runs, so a failed clear
        // leaves journalling off and only the message asks for a retry.
        viewModelScope.launch {
            try {
                journal.clear()
                mutable.update { it.copy(
                    journalMessage = "Dziennik usunięty i wyłączony. Eksportowane pliki pozostają pod Twoją kontrolą."
                ) }
            } catch (e: Exception) {
                mutable.update { it.copy(
                    journalMessage = "Nie udało się zakończyć usuwania dziennika. Spróbuj ponownie."
                ) }
            }
        }
    }

    fun setJournalEnabled(value: Boolean) {
        if (!value) setTrendsEnabled(false)
        // journalEnabled changes only after setEnabled succeeds, so on failure the flag keeps its
        // old value. Trends are already off when disabling.
        viewModelScope.launch {
            try {
                journal.setEnabled(value)
                mutable.update { it.copy(journalEnabled = value, journalMessage = if (value) "Dziennik zdarzeń włączony" else "Dziennik zdarzeń wyłączony") }
            } catch (e: Exception) {
                mutable.update { it.copy(journalMessage = "Nie udało się zmienić zgody na dziennik") }
            }
        }
    }

    fun feedback(positive: Boolean) {
        // A negative rating of a joke goes to the conversation as a message instead of being
        // journalled as a reaction.
        if (!positive && engagement.lastWasJoke()) {
            sendText("Nie podoba mi się")
            return
        }
        record(if (positive) JournalEvent.REACTION_POSITIVE else JournalEvent.REACTION_NEGATIVE)
        mutable.update { it.copy(status = "Dziękuję za ocenę odpowiedzi") }
    }

    fun exportJournal(uri: Uri, day: String) {
        viewModelScope.launch {
            try {
                // The day must be ISO-8601 (year-month-day). A parse failure lands in the catch
                // and shows the export-failed message.
                val localDay = LocalDate.parse(day)
                val content = journal.export(localDay)
                withContext(Dispatchers.IO) {
                    getApplication<Application>().contentResolver.openOutputStream(uri)?.use { stream ->
                        stream.write(content.toByteArray())
                    }
                }
                mutable.update { current -> current.copy(journalMessage = "Wyeksportowano zdarzenia dnia $day") }
            } catch (e: Exception) {
                mutable.update { current -> current.copy(journalMessage = "Nie udało się wyeksportować dziennika") }
            }
        }
    }

    fun deleteJournal(day: String) {
        // Trends are disabled even when the day string later fails to parse.
        setTrendsEnabled(false)
        viewModelScope.launch {
            try {
                val localDay = LocalDate.parse(day)
                journal.delete(localDay)
                mutable.update { it.copy(journalMessage = "Usunięto dziennik dnia $day") }
            } catch (e: Exception) {
                mutable.update { it.copy(journalMessage = "Nie udało się usunąć dziennika") }
            }
        }
    }
}
