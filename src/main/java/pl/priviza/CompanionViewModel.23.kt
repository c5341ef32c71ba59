package pl.priviza

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import pl.priviza.core.BitmapRgb
import pl.priviza.core.ConversationState
import pl.priviza.core.EngagementRequest
import pl.priviza.core.EngagementSession
import pl.priviza.core.HumorLimits
import pl.priviza.core.ImageRequestRules
import pl.priviza.core.LlamaModel
import pl.priviza.core.LocalModelStore
import pl.priviza.core.Message
import pl.priviza.core.SpokenTextBuffer

class CompanionViewModel(app: Application) : AndroidViewModel(app) {
    private val mutable = MutableStateFlow(
        UiState(
            deviceInfo = DeviceProbe.load(app),
            heavyConsent = AppSettings.heavyConsentAccepted(app),
        ),
    )
    private val ui: StateFlow<UiState> = mutable.asStateFlow()
    private var turnVersion = 0L
    private var microphoneSession = 0
    private var frameAt = 0L
    private var pausedUntil = 0L
    private val modelRoot = File(app.filesDir, "models")
    private val modelStore = LocalModelStore(app)
    private lateinit var llm: LlamaModel
    private var lastAnswer = ""
    private var visionTurn = false
    private var switchingModel = false
    private val engagement = EngagementSession()

    private suspend fun consumeAnswer(
        flow: Flow<String>,
        request: EngagementRequest? = null,
        limits: HumorLimits = HumorLimits(),
    ) {
        var answer = ""
        val turnStartedAt = SystemClock.elapsedRealtime()
        // Snapshots of the turn and microphone session taken at the start, so later changes can be
        // told apart from this answer's own.
        val turn = turnVersion
        val microphoneWasRunning = mutable.value.microphone
        val microphoneGeneration = microphoneSession
        var pauseListening = false
        try {
            // coroutineScope returns only after every child launched inside has finished, so
            // finally runs once all answer work is done.
            coroutineScope {
                consumeAnswerInScope(
                    flow = flow,
                    turnStartedAt = turnStartedAt,
                    appendAnswer = { answer += it },
                    turn = turn,
                    microphoneWasRunning = microphoneWasRunning,
                    pauseListening = { pauseListening = true },
                    request = request,
                    limits = limits,
                )
            }
        } finally {
            // Resume listening only if this answer paused it and the microphone session is unchanged.
            if (
                pauseListening &&
                microphoneWasRunning &&
                microphoneGeneration == microphoneSession &&
                coroutineContext.isActive
            ) {
                startMicrophone()
            }
        }
        // Reached only when the stream finished without throwing, so a cancelled or failed answer
        // is never stored or added to the history.
        lastAnswer = answer.trim()
        request?.let { engagement.completed(lastAnswer) }
        // History keeps only the last 8 messages; a ninth pushes the oldest out.
        mutable.update { it.copy(messages = (it.messages + Message("assistant", lastAnswer)).takeLast(8), answerDraft = "") }
    }

    fun describeCamera() = sendText("opisz obraz")

    private suspend fun describeFrame(question: String) {
        val state = ui.value
        if (state.devicePlan.blockVision) {
            mutable.update { it.copy(status = it.devicePlan.label) }
            return
        }
        if (
            !ImageRequestRules.permits(
                cameraActive = state.camera,
                lastFrameStartedAt = frameAt,
                nowMillis = SystemClock.elapsedRealtime(),
                firstResponsePaused = System.currentTimeMillis() < pausedUntil,
                switchingModel = switchingModel,
                modelSize = state.llmSize,
            ) ||
            !state.modelsReady
        ) {
            deliverInformation(
                question,
                "Do opisu obrazu wybierz Qwen3.5 2B, zaimportuj także moduł obrazu i świadomie włącz kamerę. Poczekaj na aktualną klatkę. Opis jest dostępny poza pauzą.",
            )
            return
        }
        // A missing frame after the checks pass ends the request with no message.
        val frame = state.cameraFrame ?: return
        if (!File(modelRoot, "qwen3.5-2b-mmproj.gguf").isFile) {
            deliverInformation(
                question,
                "Brak lokalnego modułu obrazu Qwen3.5. Zaimportuj go z komputera.",
            )
            return
        }
        // The model works on this copy, so the camera can replace cameraFrame mid-answer; the copy
        // is cleared in finally even on failure.
        val safeFrame = BitmapRgb.copy(frame)
        val imageTurn = turnVersion
        visionTurn = true
        mutable.update {
            it.copy(
                state = ConversationState.THINKING,
                status = "Analizuję jedną klatkę lokalnie na Twoje żądanie…",
                messages = (it.messages + Message("user", question)).takeLast(8),
                answerDraft = "",
                camera = true,
            )
        }
        try {
            consumeAnswer(llm.describe(safeFrame, question))
        } finally {
            safeFrame.clear()
            // Reset only when no newer turn has started, so a later turn's flag is left alone.
            if (imageTurn == turnVersion) visionTurn = false
        }
    }

    private suspend fun deliverInformation(input: String, answer: String) {
        // While paused, blocked, busy or recovering, the text only goes to status: it is neither
        // spoken nor added to the history.
        if (System.currentTimeMillis() < pausedUntil || ui.value.devicePlan.blockHeavy || ui.value.modelOperationBusy || modelStore.recoveryIssue != null) {
            mutable.update { it.copy(status = answer) }
            return
        }
        mutable.update {
            it.copy(
                messages = (it.messages + Message("user", input)).takeLast(8),
                answerDraft = answer,
            )
        }
        // finish() flushes the text the buffer still holds; a blank remainder is dropped, so no
        // empty phrase is spoken.
        val phrases = SpokenTextBuffer().run { append(answer) + listOf(finish()).filter { it.isNotBlank() } }
        speakPhrases(phrases)
        lastAnswer = answer
        mutable.update { it.copy(messages = (it.messages + Message("assistant", answer)).takeLast(8), answerDraft = "") }
    }

    private suspend fun speak(text: String) = speakPhrases(listOf(text))
}
