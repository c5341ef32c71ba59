/*
 * Exercises CompanionViewModel end to end under Robolectric: each test calls public members, then
 * polls ui with waitFor until the expected state appears. Tests that need models first copy them
 * from stubs/models into the external model root. Export, backup and import targets are content
 * URIs that the shadow content resolver backs with local files.
 */
package pl.priviza

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.priviza.core.ConversationState
import pl.priviza.core.DeclaredMood
import pl.priviza.core.MemoryKind
import java.io.File
import java.time.Duration
import java.time.LocalDate

/** The view model's jobs driven through its public members, with the stand-in engines and model files. */
@RunWith(RobolectricTestRunner::class)
class CompanionViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val modelRoot = File(app.getExternalFilesDir(null), "models")

    /** Copies the stand-in model files into the app's model root, as an import would. */
    private fun installModels() = File("stubs/models").copyRecursively(modelRoot, overwrite = true)

    /** Runs the main looper (where the view model's coroutines resume), letting its clock move, until the state matches. */
    private fun CompanionViewModel.waitFor(condition: (UiState) -> Boolean): UiState {
        // The 30-second deadline uses wall time. Each round also advances the looper's clock by
        // 100 ms, so delayed work runs as well.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val state = ui.value
            if (condition(state)) return state
            // On timeout the message carries the last status and messages, so a failure shows how
            // far the flow got.
            check(System.currentTimeMillis() < deadline) { "Stan nie nadszedł: ${state.status} ${state.messages}" }
            Thread.sleep(10)
        }
    }

    /** A document in local storage, as the system picker hands it over, kept in [file]. */
    private fun document(name: String, file: File): Uri {
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A$name")
        // Both suppliers open the same file, so data written through the URI can later be read
        // back through it, as the backup test does.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    @Test
    fun writtenTurnIsAnsweredAndSpoken() {
        installModels()
        val vm = CompanionViewModel(app)
        vm.setJournalEnabled(true)
        // The flag is awaited in state before the turn is sent, so the turn is sent with the
        // journal already on.
        vm.waitFor { it.journalEnabled }
        vm.sendText("Opowiedz mi o morzu")
        val state = vm.waitFor { it.messages.lastOrNull()?.role == "assistant" && it.state == ConversationState.IDLE }
        assertEquals(listOf("user", "assistant"), state.messages.map { it.role })
        assertTrue(state.messages.last().text.isNotBlank())
        assertFalse(state.generating)
        val journal = File(app.cacheDir, "journal.json")
        vm.exportJournal(document("journal.json", journal), LocalDate.now().toString())
        vm.waitFor { it.journalStatus.startsWith("Wyeksportowano") }
        val events = JSONObject(journal.readText()).getJSONArray("events")
        // Event names come from the exported events array. containsAll ignores order and any extra
        // events.
        val names = (0 until events.length()).map { events.getJSONObject(it).getString("event") }
        assertTrue(names.toString(), names.containsAll(listOf("USER_INPUT", "GENERATION_DONE", "SPEECH_PHRASE")))
    }

    @Test
    fun confirmedMemoryReachesTheNextAnswer() {
        installModels()
        val vm = CompanionViewModel(app)
        vm.setMemoryEnabled(true)
        vm.waitFor { it.memoryEnabled }
        vm.sendText("Zapamiętaj, że lubię herbatę")
        // The expected pending text is the sentence without its leading verb, exactly as the
        // assertion spells it.
        vm.waitFor { it.pendingMemory == "lubię herbatę" }
        vm.confirmMemory()
        vm.waitFor { state -> state.memories.map { it.text } == listOf("lubię herbatę") && state.pendingMemory == null }
        vm.sendText("Co mam dziś wypić?")
        // The wait also requires the new question among the messages, because the first turn
        // already left an assistant message last and would satisfy the role check at once.
        val state = vm.waitFor { it.messages.lastOrNull()?.role == "assistant" && it.messages.any { message -> message.text == "Co mam dziś wypić?" } }
        assertEquals(listOf("lubię herbatę"), state.semanticSources.map { it.memory.text })
    }

    @Test
    fun declaredMoodIsRecordedInTheHistory() {
        val vm = CompanionViewModel(app)
        vm.setMoodEnabled(true)
        vm.setMoodHistoryEnabled(true)
        vm.declareMood(DeclaredMood.CALM)
        vm.waitFor { it.moodHistoryStatus == "Zapisano jawną deklarację w zaszyfrowanej historii" }
        assertEquals(DeclaredMood.CALM, vm.ui.value.declaredMood)
        vm.refreshMoodHistory()
        val state = vm.waitFor { it.moodHistorySamples.isNotEmpty() }
        assertEquals(listOf(DeclaredMood.CALM), state.moodHistorySamples.map { it.mood })
    }

    @Test
    fun backupIsExportedAndRestored() {
        val vm = CompanionViewModel(app)
        vm.setMemoryEnabled(true)
        vm.waitFor { it.memoryEnabled }
        vm.saveMemoryEntry(null, "lubię herbatę", MemoryKind.PREFERENCE, null, false)
        val saved = vm.waitFor { it.memories.isNotEmpty() }.memories.single()
        val uri = document("kopia.bin", File(app.cacheDir, "kopia.bin"))
        // includeJournal = false, so only profile data such as the saved memory goes into the
        // backup.
        vm.exportBackup(uri, "długie tajne hasło".toCharArray(), includeJournal = false)
        vm.waitFor { it.backupStatus.startsWith("Zapisano szyfrowany backup") && !it.backupBusy }
        vm.deleteMemory(saved.id)
        vm.waitFor { it.memories.isEmpty() && it.memoryStatus.startsWith("Wspomnienie usunięte") }
        vm.previewBackup(uri, "długie tajne hasło".toCharArray())
        val preview = vm.waitFor { it.backupPreview != null }.backupPreview!!
        // The preview must list the deleted entry equal to the saved one, id included, which
        // proves it came from the file and not from live storage.
        assertEquals(listOf(saved), preview.memories)
        // Only the chosen id is restored; profile and journal are left out.
        vm.restoreBackup(setOf(saved.id), restoreProfile = false, restoreJournal = false)
        val state = vm.waitFor { !it.backupBusy && it.backupPreview == null }
        assertEquals(listOf(saved), state.memories)
        assertTrue(state.backupStatus, state.backupStatus.startsWith("Dodano 1 wspomnień"))
        // Restoring a memory does not switch memory back on, so memoryEnabled stays false.
        assertFalse(state.memoryEnabled)
    }

    @Test
    fun modelIsImportedAndVerified() {
        val vm = CompanionViewModel(app)
        val uri = document("silero_vad.onnx", File("stubs/models/silero_vad.onnx"))
        vm.importLocalModel("silero-vad", uri, pack = false, requireSignature = false)
        // Waiting for busy to rise and then fall keeps the check from passing before the import
        // has even started.
        vm.waitFor { it.modelOperationBusy }
        vm.waitFor { !it.modelOperationBusy }
        assertTrue(vm.ui.value.modelOperationStatus, vm.ui.value.modelOperationStatus.startsWith("Operacja zakończona"))
        assertTrue(File(modelRoot, "silero_vad.onnx").readBytes().contentEquals(File("stubs/models/silero_vad.onnx").readBytes()))
        vm.verifyLocalModel("silero-vad")
        // Verification is done once the operation is idle and the inventory reports the bundle
        // with present equal to 1.
        val state = vm.waitFor { state -> !state.modelOperationBusy && state.modelInventory.any { it.bundle.id == "silero-vad" && it.present == 1 } }
        assertTrue(state.modelOperationStatus, state.modelOperationStatus.startsWith("Operacja zakończona"))
        // The transfer counters must match the installed file's length, and done must equal total.
        assertEquals(File(modelRoot, "silero_vad.onnx").length(), state.modelTransferTotal)
        assertEquals(state.modelTransferTotal, state.modelTransferDone)
    }

    @Test
    fun taskAddedByPhraseSurvivesARestart() {
        installModels()
        val vm = CompanionViewModel(app)
        vm.sendText("Dodaj zadanie kupić mleko")
        vm.waitFor { state -> state.tasks.any { it.title == "Kupić mleko" } }
        // A second view model on the same application must see the task, so the task was persisted
        // and not only held in the first instance's state.
        assertTrue(CompanionViewModel(app).ui.value.tasks.any { it.title == "Kupić mleko" })
    }
}
