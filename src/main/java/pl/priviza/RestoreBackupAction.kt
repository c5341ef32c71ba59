package pl.priviza

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import pl.priviza.core.BackupArchive
import pl.priviza.core.Memory
import java.util.concurrent.CancellationException

/**
 * Imports the selected parts of a confirmed backup and then disables the memory and journal stores.
 * Cancellation is swallowed, other failures report how much was already merged. Whatever the outcome,
 * the consent revocation is persisted under NonCancellable and the restore flags are cleared,
 * but only while [version] is still the current backup operation.
 */
internal suspend fun CompanionViewModel.restoreBackupAction(
 entries: List<Memory>,
 restoreJournal: Boolean,
 archive: BackupArchive,
 restoreMoods: Boolean,
 restoreProfile: Boolean,
 version: Long,
) {
 var added = 0
 var events = 0
 var moods = 0
 try {
 if (entries.isNotEmpty()) added = memory.importApproved(entries)
 // Checked between steps so cancellation stops the next import; parts already merged stay.
 currentCoroutineContext().ensureActive()
 if (restoreJournal) events = journal.importApproved(archive.journal)
 currentCoroutineContext().ensureActive()
 if (restoreMoods) moods = moodHistory.importApproved(archive.moodHistory)
 currentCoroutineContext().ensureActive()
 if (restoreProfile) {
  val profile = archive.profile
  // Keeps the first four profile fields and switches both flags off.
  applyPersonality(profile.copy(profile.component1(), profile.component2(), profile.component3(), profile.component4(), false, false))
  setSpeechRate(archive.speechRate)
 }
 // Both stores are disabled whichever parts were restored.
 memory.setEnabled(false)
 journal.setEnabled(false)
 updateUi {
  it.copy(
   backupStatus = "Dodano ${added} wspomnień i ${events} zdarzeń oraz ${moods} deklaracji samooceny. Duplikaty wspomnień pominięto. Zgody są wyłączone; włącz potrzebne funkcje osobno.",
   journalEnabled = false,
   memoryEnabled = false,
   memories = memory.list(),
  )
 }
} catch (e: CancellationException) {
} catch (e: Exception) {
 // A newer backup operation changes backupVersion, and its status must not be overwritten.
 if (version == backupVersion) updateUi {
  it.copy(backupStatus = "Import przerwany. Zakończone części mogły pozostać: ${added} wspomnień, dziennik może być częściowo scalony. Sprawdź panele przed ponowieniem.")
 }
} finally {
 // NonCancellable lets the revocation be written even when this coroutine was cancelled, since the
 // cancellation is swallowed above.
 val persisted = withContext(NonCancellable) { revokedCheck() }
 // This message replaces the success or failure status set earlier.
 if (!persisted && version == backupVersion) updateUi {
  it.copy(backupStatus = "Import zakończony/przerwany, ale nie udało się utrwalić wyłączenia zgód. W sesji pozostają wyłączone; sprawdź stan po restarcie.")
 }
 if (version == backupVersion) updateUi { it.copy(backupBusy = false, journalEnabled = false, memoryEnabled = false) }
}
}

/**
 * Retries until compareAndSet wins, so transform can run more than once under contention and must
 * have no side effects.
 */
private inline fun CompanionViewModel.updateUi(transform: (UiState) -> UiState) { while(true){ val current = mutable.value; if (mutable.compareAndSet(current, transform(current))) break } }
