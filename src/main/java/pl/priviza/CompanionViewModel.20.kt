package pl.priviza

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.LlamaModel
import pl.priviza.core.LocalModelStore
import pl.priviza.core.SherpaSynthesizer

class CompanionViewModel(application: android.app.Application) : AndroidViewModel(application) {
    private val llmFiles = linkedMapOf("4B" to "Bielik-4.5B-v3.0-Instruct.Q5_K_M.gguf")
    internal val mutable = MutableStateFlow(
        UiState(
            ready = false,
            errorMessage = null,
            status = "Gotowe do pobrania, importu schematu lub start-only importu",
            assistantText = "Po zakończeniu importu możesz niezawodnie nagrać swój głos i przeprowadzić pełną turę po polsku.",
            detectedLanguage = "pl",
            selectedLlm = "4B",
            voiceDetectionSupported = false
        )
    )
    val ui: StateFlow<UiState> = mutable

    /**
     * The directory is created up front so that later file checks resolve under it.
     */
    private val modelRoot = File(application.filesDir, "models").apply { mkdirs() }
    private val settings = application.getSharedPreferences("companion", Application.MODE_PRIVATE)
    private val modelStore = LocalModelStore(modelRoot)
    /**
     * linkedMapOf keeps insertion order, so the default is the first listed model.
     */
    private var selectedLlm = llmFiles.keys.first()

    private lateinit var llm: LlamaModel
    internal val tts = SherpaSynthesizer()

    internal var turn: Job? = null
    internal var turnVersion = 0L
    private var switchingModel = false

    fun selectLlm(size: String) {
        // Only one model or voice switch runs at a time. The flag is cleared in finally, so a
        // failed load does not block later switches.
        if (switchingModel) return
        val file = llmFiles[size] ?: return
        val selected = File(modelRoot, file)
        if (!selected.isFile) {
            mutable.update { it.copy(status = "Najpierw zaimportuj wybrany model") }
            return
        }
        stopMicrophone()
        switchingModel = true
        viewModelScope.launch {
            try {
                // The previous model is released before the new one is loaded.
                llm.close()
                llm = LlamaModel(selected)
                llm.setThreads(ui.value.devicePlan.threads)
                // The selection and the saved preference change only after the new model has
                // loaded, so a failed load leaves them untouched.
                selectedLlm = size
                settings.edit().putString("llm", size).apply()
                mutable.update { it.copy(status = "Wybrano lokalny model $size", selectedLlm = size) }
            } finally {
                switchingModel = false
            }
        }
    }

    fun selectVoice(name: String) {
        if (switchingModel) return
        stopMicrophone()
        switchingModel = true
        viewModelScope.launch {
            try {
                tts.selectVoice(name)
                // The voice is saved only after the synthesizer accepts it. Any failure is
                // reported as a missing import.
                settings.edit().putString("voice", name).apply()
                mutable.update {
                    it.copy(status = "Wybrano polski głos $name", selectedVoice = name)
                }
            } catch (_: Exception) {
                mutable.update { it.copy(status = "Najpierw zaimportuj wybrany głos") }
            } finally {
                switchingModel = false
            }
        }
    }

    fun setSpeechRate(value: Float) {
        tts.setSpeechRate(value)
        settings.edit().putFloat("speechRate", value).apply()
        mutable.update { it.copy(speechRate = value) }
    }

    fun previewVoice() {
        if (switchingModel) return
        stopMicrophone()
        // The turn version is read before launch, so finishTurn gets the version that was current
        // when this preview started.
        val version = turnVersion
        val job = viewModelScope.launch {
            try {
                speak("Cześć. Jestem AI Companion. Możemy spokojnie porozmawiać po polsku. Powiedz, na jaki temat masz ochotę porozmawiać.")
            } catch (_: CancellationException) {
                // A cancelled preview ends quietly, without an error message.
            } catch (_: Exception) {
                mutable.update { it.copy(status = "Nie udało się odtworzyć próbki głosu") }
            } finally {
                finishTurn(version)
            }
        }
        turn = job
    }

    fun refreshModels() {
        val selectedVoice = "vits-piper-pl_PL-${tts.voiceName}-medium"
        val required = listOf(
            llmFiles.getValue(selectedLlm),
            "silero_vad.onnx",
            "$selectedVoice/pl_PL-${tts.voiceName}-medium.onnx",
            "$selectedVoice/tokens.txt",
            "$selectedVoice/espeak-ng-data/phontab"
        )
        val ready = required.all { File(modelRoot, it).isFile }
        // Whisper sets are tried in the order small, base, tiny. The first set with encoder,
        // decoder and tokens all present wins, and "brak" is shown when none is complete.
        val speech = listOf("small", "base", "tiny").firstOrNull { size ->
            listOf("$size-encoder.int8.onnx", "$size-decoder.int8.onnx", "$size-tokens.txt").all {
                File(modelRoot, "sherpa-onnx-whisper-$size/$it").isFile
            }
        }
        // Readiness also needs no pending recovery and no model operation in progress, so a busy
        // import keeps conversation disabled even when every file exists.
        val runtimeReady = ready && speech != null && modelStore.recoveryIssue == null &&
            !ui.value.modelOperationBusy
        mutable.update {
            it.copy(
                ready = runtimeReady,
                status = if (runtimeReady) "Modele dostępne lokalnie. Możesz rozpocząć rozmowę."
                    else "Brak kompletu modeli lub trwa odzyskiwanie. Użyj lokalnego importu w ustawieniach.",
                sttModel = speech ?: "brak"
            )
        }
    }

}
