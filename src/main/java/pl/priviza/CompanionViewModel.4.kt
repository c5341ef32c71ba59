package pl.priviza

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.LlamaModel
import pl.priviza.core.LocalModelStore
import pl.priviza.core.LocalPresenceDetector
import pl.priviza.core.SemanticMemory
import pl.priviza.core.SherpaRecognizer
import pl.priviza.core.SherpaSynthesizer
import pl.priviza.core.SileroVad

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private var modelOperationJob: Job? = null
    private var modelInventoryJob: Job? = null
    private var modelOperationVersion = 0L
    private var modelCancelRequested = false
    private var switchingModel = false
    private var lastModelProgress = 0L
    internal val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable.asStateFlow()
    private val modelStore = LocalModelStore(application)
    internal val memory = EncryptedMemoryRepository(application)
    private val semantic = SemanticMemory(application)
    private val presenceDetector = LocalPresenceDetector(application)
    private val vad = SileroVad(application)
    internal val recognizer = SherpaRecognizer(application)
    internal val tts = SherpaSynthesizer(application)
    private var llm = LlamaModel(application)

    // Runs a model operation with every engine shut down, then reports the outcome.
    private fun runModelOperation(label: String, operation: suspend () -> Unit) {
        // Refuses to start while another model, switch or backup operation is running; it only
        // sets a status and launches nothing.
        if (ui.value.modelOperationBusy || switchingModel || ui.value.backupBusy) {
            mutable.update {
                it.copy(modelOperationStatus = "Poczekaj na zakończenie bieżącej operacji silników/danych")
            }
            return
        }
        val devicePlan = ui.value.devicePlan
        // Checked before anything is stopped, so a refused operation leaves microphone, camera and
        // features as they were.
        if (devicePlan.blockHeavy) {
            mutable.update {
                it.copy(modelOperationStatus = it.devicePlan.label)
            }
            return
        }
        // The inventory scan is stopped so it does not run alongside the operation; finally starts
        // it again.
        modelInventoryJob?.cancel()
        // Each call gets a new version number. Later state updates compare against it, so an older
        // job cannot overwrite a newer operation's status or busy flag.
        modelOperationVersion += 1
        val operationVersion = modelOperationVersion
        modelCancelRequested = false
        lastModelProgress = 0
        switchingModel = true
        // Inputs and background features are switched off before the engines close, and this
        // method never switches them back on.
        stopMicrophone()
        stopCamera()
        setInitiativeEnabled(false)
        setFollowUpEnabled(false)
        setSemanticEnabled(false)
        setStationaryEnabled(false)
        mutable.update {
            it.copy(
                modelOperationBusy = true,
                modelOperationStatus = label,
                modelOperationProgress = 0L,
                modelOperationTotal = 0L,
                modelOperationError = null
            )
        }
        modelOperationJob = viewModelScope.launch {
            try {
                llm.close()
                semantic.close()
                recognizer.close()
                tts.close()
                vad.close()
                presenceDetector.awaitStopped()
                // Stops here if the job was cancelled while engines were shutting down, before
                // recovery or the operation touch any files.
                currentCoroutineContext().ensureActive()
                modelStore.retryRecovery()
                operation()
                // The operation succeeded, but every engine stays off until the user explicitly
                // starts a conversation.
                if (operationVersion == modelOperationVersion) {
                    mutable.update {
                        it.copy(
                            modelOperationStatus = "Operacja zakończona. Sprawdź stan modeli; uruchom rozmowę jawnie. Weryfikacja plików nie potwierdza jakości modelu."
                        )
                    }
                }
            } catch (error: CancellationException) {
                mutable.update {
                    it.copy(
                        modelOperationStatus = "Operacja przerwana. Sprawdź stan plików przed ponowieniem; poprzednie wersje są zachowane."
                    )
                }
            } catch (error: Exception) {
                mutable.update {
                    it.copy(
                        modelOperationStatus = if (modelCancelRequested) {
                            "Operacja przerwana. Sprawdź pliki i kopię poprzedniej wersji."
                        } else {
                            "Operacja nie powiodła się: plik/podpis/katalog/miejsce lub dostęp do danych. Nie usunięto poprzednich wersji."
                        }
                    )
                }
            } finally {
                // Cleared on every outcome, unlike the busy flag, which only the latest operation
                // clears.
                switchingModel = false
                if (operationVersion == modelOperationVersion) {
                    mutable.update {
                        it.copy(modelOperationBusy = false)
                    }
                }
                refreshModels()
                refreshModelInventory()
            }
        }
    }

}
