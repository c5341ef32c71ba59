/*
 * Declares the chat-side CompanionViewModel: one immutable UiState snapshot published through a
 * StateFlow, plus the repositories, model client and voice and media helpers it builds on
 * creation. Construction follows declaration order. The chat repository is created first and its
 * migration preparation attempted, then the other helpers are built, and the init block runs last.
 * That block restores saved model preferences into the state and, only if the preparation
 * succeeded, refreshes chat storage, context memory, emotion and work storage; otherwise it
 * records an error message.
 */
package pl.priviza

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import pl.priviza.core.DeclaredMood
import pl.priviza.core.MoodHistoryCodec
import pl.priviza.core.MoodHistoryRepository
import pl.priviza.core.MoodSample
import pl.priviza.core.SelfReportedMood

/**
 * The view model behind the conversation screen; every property below is initialised before the
 * init block at the end runs.
 */
@Suppress("MagicNumber")
class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Read once at construction, so installing or removing ExpressionIndia while this view model
     * lives does not change it; init uses it to decide whether to prewarm the repository.
     */
    val expressionIndiaEnabled: Boolean = pl.priviza.voice.ExpressionIndia.isInstalled(application)

    /**
     * Immutable snapshot of the screen, changed only by copying it inside mutable.update, so a
     * reader of ui always sees one consistent set of fields; UiState() with all defaults is the
     * state before init restores preferences.
     */
    data class UiState(
        val messages: List<ChatMessage> = emptyList(),
        val draft: String = "",
        val busy: Boolean = false,
        val error: String? = null,
        val memoryCount: Int = 0,
        val chatStorageRefreshFailed: Boolean = false,
        val memoryCategories: Map<MemoryCategory, Int> = emptyMap(),
        val chatStorageKeyRequired: Boolean = false,
        val chatStorageKeyConfigured: Boolean = false,
        val chatStorageUnlocked: Boolean = false,
        val pendingMemory: MemoryProposal? = null,
        val sessionMemoryActive: Boolean = false,
        val sessionMemoryAvailable: Boolean = false,
        val sessionMemoryEnabling: Boolean = false,
        val sessionMemoryCount: Int = 0,
        val sessionMemoryStorageFailed: Boolean = false,
        val retainConversationOnExit: Boolean = false,
        val retainConversationOnExitAvailable: Boolean = false,
        val emotionEnabled: Boolean = false,
        val emotionAvailable: Boolean = false,
        val emotionTooLargeForBackup: Boolean = false,
        val emotionReading: EmotionReading? = null,
        val contextEnabled: Boolean = false,
        val contextAvailable: Boolean = false,
        val contextPresence: ContextPresence? = null,
        val moodEnabled: Boolean = false,
        val currentMood: DeclaredMood? = null,
        val moodHistoryExpanded: Boolean = false,
        val moodSamples: List<MoodSample> = emptyList(),
        val moodHistoryEnabled: Boolean = false,
        val moodExportRequested: Boolean = false,
        val moodHistoryWarning: String? = null,
        val moodHistoryClearing: Boolean = false,
        val lastMoodSample: MoodSample? = null,
        val voiceRecording: Boolean = false,
        val voiceRequiresExpressionIndia: Boolean = false,
        val pendingWebSearchQuery: String? = null,
        val expressionEnabled: Boolean = false,
        val expressionAvailable: Boolean = false,
        val expressionGenerating: Boolean = false,
        val expressionError: String? = null,
        val models: List<LmStudioModel> = emptyList(),
        val selectedProvider: ModelProviderKind = ModelProviderKind.LM_STUDIO,
        val selectedModel: String? = null,
        val modelConnectionFailed: Boolean = false,
        val modelsLoaded: Boolean = false,
        val megaToolProposal: MegaToolProposal? = null,
        val runningTool: String? = null,
        val workEnabled: Boolean = false,
        val workBusy: Boolean = false,
        val openWebSearchEnabled: Boolean = false,
        val openWebSearchBusy: Boolean = false,
        val openWebSearchSuggestion: pl.priviza.opensearch.OpenSearchIntent? = null,
        val receivedContentReview: ReceivedContentReview? = null,
        val lastTurnUsedLocalReceivedContent: Boolean = false,
        val workStorageSecure: Boolean = false,
        val workProjects: List<NetworkExportProject> = emptyList(),
    )

    private val repository = SecureChatRepository(application)
    /**
     * Evaluated right after repository and before the later properties; init treats it as a
     * result, running the refreshes on success and only recording an error on failure.
     */
    private val migrationPreparation = repository.prepareMigrationRebind(application)
    private val moodHistory = MoodHistoryRepository(application)
    private val modelPreferences = ModelPreferences(application)
    private val work = CompanionWorkDirectories(application)
    private val moodContext = SelfReportedMood(
        clock = { System.currentTimeMillis() },
        lifetimeMs = SelfReportedMood.DEFAULT_LIFETIME_MS
    )
    private var contextRepositoryAvailable = false

    private var lastMoodSampleId: String? = null
    private var moodMutationVersion = 0L
    private val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable.asStateFlow()

    /**
     * Volatile so a handle stored on one thread is seen by another thread that later reads it to
     * close the running search.
     */
    @Volatile private var webSearchRunning: AutoCloseable? = null
    @Volatile private var openWebSearchRunning: AutoCloseable? = null
    @Volatile private var pendingOpenWebSearchUrl: String = ""
    private var selectedProvider = ModelProviderKind.LM_STUDIO
    private var contextMemoryRetrieved = false

    @Volatile private var contextMemoryOverrideEpoch = 0L

    private val chat: ModelChatClient = ModelChatClient(
        modelLoader = { selectedModelService().loadModel(it) },
        repository = repository
    )
    private val memoryReferenceEvaluator = DeterministicMemoryReferenceEvaluator()
    private val expressionService = ExpressionIndiaService(application)
    private val voiceOutput = TextToSpeechPlayer(application)
    private val voiceRecorder = LocalVoiceRecorder(application, viewModelScope)
    /**
     * Starts true but is overwritten in init by the saved preference.
     */
    private val autoReadReplies = AtomicBoolean(true)
    private val autoReadHandoff = AtomicBoolean(false)
    private val mediaRecorder = LocalMediaRecorder(application)
    private val mediaPlayback = LocalMediaPlayback()

    /**
     * Keyed by provider id; init stores only the restored provider's mode, so for any other id
     * get() returns null, the same as a stored null mode.
     */
    private val localModelModes = mutableMapOf<String, String?>()

    init {
        if (expressionIndiaEnabled) repository.prewarmExpression()
        // ModelPreferences.default() is the fallback handed to restore; the restored fields then
        // seed the atomic flag, the provider, the mode map and three UI fields.
        val restored = modelPreferences.restore(ModelPreferences.default())
        autoReadReplies.set(restored.autoReadReplies)
        selectedProvider = restored.provider
        localModelModes[restored.provider.id] = restored.localModelMode
        mutable.update {
            it.copy(
                selectedProvider = restored.provider,
                retainConversationOnExit = restored.retainConversation,
                openWebSearchEnabled = restored.openWebSearchEnabled
            )
        }
        // The refreshes run only when migration preparation succeeded, in this order, and last in
        // construction, because property initialisers and init blocks run top to bottom, so every
        // helper they might use already exists.
        migrationPreparation.onSuccess {
            refreshChatStorageUnlocked()
            refreshContextMemory()
            refreshEmotion(application)
            refreshWorkStorage()
        }.onFailure { error ->
            mutable.update {
                // Falls back to a fixed Polish message when the failure carries no message of its
                // own.
                it.copy(error = error.message ?: "Nie udało się przygotować przycisków pamięci.")
            }
        }
    }
}
