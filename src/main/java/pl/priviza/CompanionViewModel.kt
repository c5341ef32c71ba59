package pl.priviza

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.io.IOException
import kotlin.Pair
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException
import pl.priviza.core.AudioInput
import pl.priviza.core.CameraInput
import pl.priviza.core.DeviceMetric
import pl.priviza.core.DeviceResourceReader
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.EngagementSession
import pl.priviza.core.InitiativeLedger
import pl.priviza.core.InteractionJournal
import pl.priviza.core.LlamaModel
import pl.priviza.core.LocalModelStore
import pl.priviza.core.LocalPresenceDetector
import pl.priviza.core.MemoryProposal
import pl.priviza.core.MoodHistoryRepository
import pl.priviza.core.ProactivePolicy
import pl.priviza.core.RearCameraInput
import pl.priviza.core.SelectedSourceNews
import pl.priviza.core.SelfReportedMood
import pl.priviza.core.SemanticMemory
import pl.priviza.core.SherpaRecognizer
import pl.priviza.core.SherpaSynthesizer
import pl.priviza.core.SileroVad
import pl.priviza.core.TaskManager

// @JvmOverloads also exposes a constructor that takes only the Application.
class CompanionViewModel @JvmOverloads @Throws(IOException::class, JSONException::class) constructor(
    app: Application,
    private val taskManager: TaskManager = TaskManager(),
) : AndroidViewModel(app) {
    /**
     * MutableStateFlow ignores an assignment equal to the current value, so collectors only see
     * changes. It starts from UiState's defaults.
     */
    private val mutable = MutableStateFlow(UiState())
    /**
     * Exposed as the read-only StateFlow type so that only this class can assign the state.
     */
    val ui: StateFlow<UiState> = mutable

    /**
     * Each lateinit field below throws UninitializedPropertyAccessException if it is read before
     * it is assigned.
     */
    private lateinit var modelRoot: File
    private lateinit var settings: SharedPreferences
    private lateinit var modelStore: LocalModelStore
    private lateinit var resourceReader: DeviceResourceReader
    /**
     * kotlin.collections.ArrayDeque has no synchronization, so every access must stay on one
     * thread or be guarded.
     */
    private val metrics = ArrayDeque<DeviceMetric>()
    private var lastResourceRead = 0L
    private var availableUntil = 0L
    private var pressureReleased = false
    private var resourceReleaseJob: Job? = null
    private var metricPeak: Long? = null
    private var pendingMetricExport: Pair<Long, List<DeviceMetric>>? = null
    private lateinit var moodHistory: MoodHistoryRepository
    private lateinit var moodContext: SelfReportedMood
    private var lastMoodSampleId: String? = null
    private var lastMoodSampleTime = 0L
    private var backupVersion = 0L
    private var backupJob: Job? = null
    private var moodMutationVersion = 0L
    private lateinit var proactivePolicy: ProactivePolicy
    /**
     * Nullable rather than lateinit, so a read before assignment gives null instead of throwing.
     */
    private var initiativeLedger: InitiativeLedger? = null
    private lateinit var memory: EncryptedMemoryRepository
    private lateinit var semantic: SemanticMemory
    private val memoryProposal = MemoryProposal()
    private lateinit var engagement: EngagementSession
    private lateinit var rearCamera: RearCameraInput
    private lateinit var presenceDetector: LocalPresenceDetector
    private lateinit var cameraInput: CameraInput
    private lateinit var news: SelectedSourceNews
    private lateinit var vad: SileroVad
    private lateinit var audio: AudioInput
    private lateinit var recognizer: SherpaRecognizer
    private lateinit var tts: SherpaSynthesizer
    private var pausedUntil = 0L
    private var trendJob: Job? = null
    private var trendVersion = 0L
    private var turn: Job? = null
    private var turnVersion = 0L
    private var conversationScreen = false
    private var foreground = false
    private var microphoneSession = 0
    private var frameAt = 0L
    private var lastApprovedMemoryId: String? = null
    private var lastApprovedMemoryTime = 0L
    private var initiativeSessionStartedAt = 0L
    private var initiativeRefused = false
    private var lastModelProgress = 0L
    private var switchingModel = false
    private var moodReadVersion = 0L
    private var moodReadJob: Job? = null
    /**
     * linkedMapOf keeps insertion order, so iteration follows the order in which entries were
     * added.
     */
    private val llmFiles = linkedMapOf<String, String>()
    private var selectedLlm: String? = null
    /**
     * Nullable rather than lateinit, so every use has to handle null, which is also the starting
     * value.
     */
    private var llm: LlamaModel? = null
    private lateinit var journal: InteractionJournal
    private var lastAnswer: String? = null
    private var visionTurn = false
    private var lastSpeechAt: Long? = null
    private var modelOperationJob: Job? = null
    private var modelOperationVersion = 0L
    private var modelCancelRequested = false
    private var modelSignerJob: Job? = null
    private var modelSignerVersion = 0L
    private var modelInventoryJob: Job? = null
    private var proactiveTurn = false

}
