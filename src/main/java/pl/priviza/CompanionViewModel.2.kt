package pl.priviza

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pl.priviza.core.AudioInput
import pl.priviza.core.CameraInput
import pl.priviza.core.DeviceMetric
import pl.priviza.core.DeviceProfile
import pl.priviza.core.DeviceResourceReader
import pl.priviza.core.E5EmbeddingModel
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.EngagementSession
import pl.priviza.core.EnvironmentObserver
import pl.priviza.core.InitiativeLedger
import pl.priviza.core.InitiativeRules
import pl.priviza.core.InitiativeSettings
import pl.priviza.core.InteractionJournal
import pl.priviza.core.LlamaModel
import pl.priviza.core.LocalModelStore
import pl.priviza.core.LocalPresenceDetector
import pl.priviza.core.MemoryProposal
import pl.priviza.core.MoodHistoryRepository
import pl.priviza.core.NewsSource
import pl.priviza.core.PersonalityProfile
import pl.priviza.core.PresenceEvidence
import pl.priviza.core.PresenceTracker
import pl.priviza.core.ProactivePolicy
import pl.priviza.core.RearCameraInput
import pl.priviza.core.SelectedSourceNews
import pl.priviza.core.SelfReportedMood
import pl.priviza.core.SemanticMemory
import pl.priviza.core.SherpaRecognizer
import pl.priviza.core.SherpaSynthesizer
import pl.priviza.core.SileroVad
import pl.priviza.core.TaskManager

class CompanionViewModel(
    app: Application,
    journalNamespace: String,
) : AndroidViewModel(app) {
    private val taskManager = TaskManager(app.getFilesDir())
    private val mutable = MutableStateFlow(UiState(tasks = taskManager.getAllTasks(), taskNotes = taskManager.getRecentNotes(), environment = EnvironmentObserver.observe(app, taskCount = taskManager.getTasksToday().size)))
    val ui: StateFlow<UiState> = mutable.asStateFlow()

    private val modelRoot = File(app.getExternalFilesDir(null), "models").apply { mkdirs() }
    private val settings = app.getSharedPreferences("$journalNamespace-engine-settings", Context.MODE_PRIVATE)
    private val modelStore = LocalModelStore(app, modelRoot, journalNamespace)
    private val resourceReader = DeviceResourceReader(app)
    private val metrics = ArrayDeque<DeviceMetric>()
    /**
     * The value -1 means never read, so the first foreground tick refreshes device state at once
     * and later ticks at most every 5 s.
     */
    private var lastResourceRead = -1L
    private val moodHistory = MoodHistoryRepository(app, "$journalNamespace-mood-history")
    private val moodContext = SelfReportedMood { SystemClock.elapsedRealtime() }
    private val proactivePolicy: ProactivePolicy = InitiativeRules
    /**
     * Reading the last attempt only when the key exists keeps "never attempted" as null, distinct
     * from a stored 0.
     */
    private var initiativeLedger = InitiativeLedger(
        localDay = settings.getString("initiativeDay", null),
        count = settings.getInt("initiativeCount", 0),
        lastAttemptAtMillis = settings.takeIf { it.contains("initiativeLastAttempt") }?.getLong("initiativeLastAttempt", 0L),
    )
    private val memory = EncryptedMemoryRepository(app, "$journalNamespace-memory")
    private val semantic = SemanticMemory(memory, E5EmbeddingModel(File(modelRoot, "multilingual-e5-small-q8_0.gguf")))
    private val memoryProposal = MemoryProposal()
    private val engagement = EngagementSession()
    private val rearCamera = RearCameraInput(app)
    /**
     * On failure the busy flag is cleared and evidence reset, so earlier detections are not shown
     * as current.
     */
    private val presenceDetector = LocalPresenceDetector(
        File(modelRoot,"efficientdet-lite0.tflite"),{ evidence -> mutable.update { it.copy(presence=evidence)}},{ _ -> mutable.update { it.copy(presenceBusy=false,presence=PresenceEvidence(),presenceError="Nie udało się uruchomić analizy. Sprawdź lokalny model i jego sumę kontrolną.")}},)
    private val cameraInput = CameraInput(app)
    private val news = SelectedSourceNews()
    private val vad = SileroVad(File(modelRoot, "silero_vad.onnx"))

    val audio = AudioInput(vad)
    val recognizer = SherpaRecognizer(modelRoot)
    val tts = SherpaSynthesizer(modelRoot, settings.getString("voice", null))
    val journal = InteractionJournal(app, journalNamespace)

    /**
     * Insertion order decides which installed model is picked when the saved choice is missing.
     */
    private val llmFiles = linkedMapOf("1.7B" to "qwen3-1.7b.gguf", "4B Instruct" to "qwen3-4b-instruct.gguf", "0.6B" to "qwen3.gguf", "Qwen3.5 2B" to "qwen3.5-2b-instruct.gguf", "Bielik 1.5B" to "bielik-1.5b-instruct.gguf")
    // Saved choice if its file is present, else the first installed model, else the smallest one.
    private var selectedLlm = settings.getString("llm", null)
        ?.takeIf { llmFiles.containsKey(it) && File(modelRoot, llmFiles.getValue(it)).isFile }
        ?: llmFiles.keys.firstOrNull { File(modelRoot, llmFiles.getValue(it)).isFile }
        ?: "0.6B"
    /**
     * selectedLlm is always a key of llmFiles, so getValue cannot throw, but the "0.6B" fallback
     * file may be absent.
     */
    private var llm = LlamaModel(File(modelRoot, llmFiles.getValue(selectedLlm)))
    private var lastAnswer = ""
    private var foreground = false
    /**
     * The Long is an elapsedRealtime deadline. The housekeeping loop drops the export once that
     * deadline passes, or when it lies more than 120 s ahead, so a boot-time clock reset cannot
     * keep it alive.
     */
    private var pendingMetricExport: Pair<Long,List<DeviceMetric>>? = null

    init {
        // A missing or unrecognised stored name falls back to AUTO.
        val profile = DeviceProfile.entries.firstOrNull { it.name == settings.getString("deviceProfile", null) } ?: DeviceProfile.AUTO
        mutable.update { it.copy(persistentMemoryEnabled = memory.enabled, deviceProfile = profile) }
        refreshMemories()
        // A stored rate outside the range is clamped, so 1.5 becomes 1.1.
        tts.speechRate = settings.getFloat("speechRate", 0.9f).coerceIn(0.8f, 1.1f)
        mutable.update { it.copy(personality = PersonalityProfile.restore(settings.all), quietHours = InitiativeSettings(settings.getInt("quietStart", 22), settings.getInt("quietEnd", 9), settings.getInt("initiativeLimit", 3)).safe()) }
        refreshModelInventory(); refreshModels()
        mutable.update { it.copy(llmLabel = selectedLlm, voiceLabel = tts.voiceName, journalEnabled = journal.enabled, speechRate = tts.speechRate) }
        // With no saved set every source is selected, and stored names that match no entry are
        // dropped. Internet access defaults to off.
        mutable.update { it.copy(internetEnabled = settings.getBoolean("internet", false), selectedNews = NewsSource.entries.filterTo(mutableSetOf()) { source -> source.name in settings.getStringSet("newsSources", NewsSource.entries.map(NewsSource::name).toSet()).orEmpty() }) }
        // Periodic housekeeping; ticks faster while the app is in the foreground.
        viewModelScope.launch { while (isActive) { delay(if (foreground) 1_000L else 5_000L); if (pendingMetricExport?.let { val now = SystemClock.elapsedRealtime(); now > it.first || now < it.first - 120_000 } == true) pendingMetricExport = null; if (foreground && (lastResourceRead < 0 || SystemClock.elapsedRealtime() - lastResourceRead >= 5_000)) refreshDeviceState(); mutable.update { if (it.presenceEnabled) it.copy(presence = PresenceTracker.fresh(it.presence, SystemClock.elapsedRealtime())) else it }; if (ui.value.declaredMood != null && moodContext.current() == null) expireMood(); checkInitiative() } }
        // StateFlow hands the current value on collect, so this runs once at start and then again
        // on each quiet-hours change without waiting for the next tick. Other UI changes are
        // filtered out.
        viewModelScope.launch { ui.map { it.quietHours }.distinctUntilChanged().collect { checkInitiative() } }
    }

}
