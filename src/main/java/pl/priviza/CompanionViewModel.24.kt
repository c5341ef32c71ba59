package pl.priviza

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.AudioInput
import pl.priviza.core.ConversationState
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.JournalEvent
import pl.priviza.core.LlamaModel
import pl.priviza.core.LocalModelStore
import pl.priviza.core.LocalPresenceDetector
import pl.priviza.core.Message
import pl.priviza.core.MoodHistoryRepository
import pl.priviza.core.RearCameraInput
import pl.priviza.core.SelfReportedMood
import pl.priviza.core.SemanticMemory
import pl.priviza.core.SherpaRecognizer
import pl.priviza.core.SherpaSynthesizer
import pl.priviza.core.SileroVad

/**
 * Owns the whole on-device voice pipeline and publishes one UiState. Turns are tracked through
 * turn, turnVersion and microphoneSession.
 */
class CompanionViewModel(app: Application) : AndroidViewModel(app) {
    internal val mutable = MutableStateFlow(UiState(devicePlan = ResourcePlanner(DeviceTelemetry(app)).calculate()))
    private val ui: StateFlow<UiState> = mutable
    private val modelStore = LocalModelStore(app)
    private var moodReadJob: Job? = null
    private var modelInventoryJob: Job? = null
    private var availableUntil = 0L
    internal var microphoneSession = 0
    private var pausedUntil = 0L
    private var proactiveTurn = false
    internal var turn: Job? = null
    internal var turnVersion = 0L
    private var visionTurn = false
    internal val moodHistory = MoodHistoryRepository(app)
    private val moodContext = SelfReportedMood(app)
    internal val memory = EncryptedMemoryRepository(app)
    private val semantic = SemanticMemory(app)
    private val rearCamera = RearCameraInput(app)
    private val presenceDetector = LocalPresenceDetector(app)
    private val vad = SileroVad(app)
    internal val audio = AudioInput(app)
    internal val recognizer = SherpaRecognizer(app)
    internal val tts = SherpaSynthesizer(app)
    private var llm = LlamaModel(app)
    private var lastAnswer = ""

    private suspend fun speakPhrases(phrases: List<String>) {
        currentCoroutineContext().ensureActive()
        // Nothing is spoken while heavy work is blocked, a model operation is running or the model
        // store reports a recovery issue. The status shows that issue, or else the device plan
        // label.
        if (ui.value.devicePlan.blockHeavy || ui.value.modelOperationBusy || modelStore.recoveryIssue != null) {
            mutable.update { it.copy(status = modelStore.recoveryIssue ?: it.devicePlan.label) }
            return
        }
        val resumeMicrophone = mutable.value.microphone
        // The microphone stays open during playback only with echo cancellation, so the user can
        // interrupt by voice. Otherwise capture is stopped for playback.
        val continueListening = resumeMicrophone && audio.echoCancellationEnabled
        // Captured so the finally block can tell whether the microphone was switched off or
        // restarted during playback.
        val session = microphoneSession
        if (!continueListening) audio.stop()
        mutable.update {
            it.copy(
                state = ConversationState.SPEAKING,
                microphone = continueListening,
                status = if (continueListening) "AI mówi • możesz przerwać głosem" else "AI mówi • nasłuch wstrzymany",
            )
        }
        try {
            for (phrase in phrases) {
                val started = SystemClock.elapsedRealtime()
                tts.speak(phrase)
                // Logs each phrase's playback time in milliseconds and its length in characters.
                record(JournalEvent.SPEECH_PHRASE, SystemClock.elapsedRealtime() - started, phrase.length)
            }
        } finally {
            // Listening paused only for playback comes back, unless the microphone session changed meanwhile.
            if (resumeMicrophone && !continueListening && session == microphoneSession && currentCoroutineContext().isActive) startMicrophone()
        }
    }

    internal fun finishTurn(version: Long) {
        // A turn that finishes after interrupt() bumped the version is stale and must not
        // overwrite the current state.
        if (version != turnVersion) return
        // A paused conversation stays paused.
        mutable.update { if (it.state == ConversationState.PAUSED) it else it.copy(state = if (it.microphone) ConversationState.LISTENING else ConversationState.IDLE) }
    }

    fun interrupt() {
        if (turn?.isActive == true) record(JournalEvent.INTERRUPTED)
        // Makes any in-flight turn's later finishTurn call a no-op.
        turnVersion += 1
        proactiveTurn = false
        visionTurn = false
        semantic.invalidate()
        llm.cancel()
        tts.stop()
        turn?.cancel()
        turn = null
        if (ui.value.answer.isNotBlank()) lastAnswer = ui.value.answer.trim()
        // The cut-off answer is kept with a "(przerwano)" suffix, and history is capped at 8:
        // eight messages plus the partial one drop the oldest.
        mutable.update { state ->
            val partial = state.answer.takeIf { it.isNotBlank() }?.let {
                (state.messages + Message("assistant", "$it (przerwano)")).takeLast(8)
            } ?: state.messages
            state.copy(
                state = if (state.microphone) ConversationState.LISTENING else ConversationState.IDLE,
                answer = "",
                messages = partial,
                streaming = false,
            )
        }
        if (ui.value.sessionActive && !ui.value.microphone && !audio.active) startMicrophone()
    }

    fun resume() {
        // Clears the pause deadline but does not start the microphone.
        pausedUntil = 0L
        mutable.update { it.copy(state = ConversationState.IDLE, status = "Pauza zakończona; mikrofon uruchom jawnie") }
    }

    fun stopMicrophone() {
        availableUntil = 0L
        mutable.update { it.copy(available = false) }
        if (ui.value.sessionActive) record(JournalEvent.MICROPHONE_OFF)
        // Makes speakPhrases skip resuming the microphone after playback.
        microphoneSession += 1
        mutable.update { it.copy(microphone = false, speechDetected = false) }
        audio.stop()
        interrupt()
        mutable.update { it.copy(state = ConversationState.IDLE, status = "Mikrofon wyłączony") }
    }

    fun permissionDenied() {
        record(JournalEvent.PERMISSION_DENIED)
        mutable.update { it.copy(status = "Brak zgody na mikrofon. Możesz pisać.") }
    }

    override fun onCleared() {
        cancelModelOperation()
        modelInventoryJob?.cancel()
        moodHistory.enabled = false
        moodReadJob?.cancel()
        moodContext.enabled = false
        clearPendingMemory()
        stopCamera()
        rearCamera.close()
        presenceDetector.close()
        stopMicrophone()
        vad.close()
        // Native engines are closed on a separate IO scope, off the main thread.
        CoroutineScope(Dispatchers.IO).launch { recognizer.close(); tts.close(); llm.close(); semantic.close() }
    }
}
