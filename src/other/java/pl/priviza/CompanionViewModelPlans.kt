/*
 * Turns a typed objective into a resolved plan and puts the one destructive action, delete-all,
 * behind an explicit confirmation, with all screen state kept in the top-level UiState.
 * onGeneralObjective stores the text and drops any old plan. resolvePlan runs PlanOrchestrator and
 * records the plan's first action. confirmAction then either marks an ordinary action as pending
 * or hands delete-all to deleteAllAfterConfirm, which wipes local files, deletes every task and
 * resets the state. Every state change goes through mutate on one MutableStateFlow.
 * clearModelSigner removes the trusted signer and reloads the inventory in a coroutine, keeping a
 * result only if no newer call has started.
 */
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
import pl.priviza.core.EnvironmentObservation
import pl.priviza.core.EnvironmentObserver
import pl.priviza.core.LocalModelStore
import pl.priviza.core.ModelBundle
import pl.priviza.core.TaskManager

// Immutable UI-facing state.
data class UiState(
    val model: ModelInfo,
    val memory: MemoryStats,
    val voice: VoiceInfo,
    val llmPromptError: String? = null,
    val llmGenerating: Boolean = false,
    val llmOutput: String? = null,
    val redactionInput: String? = null,
    val redactionFindings: List<RedactionFinding> = emptyList(),
    val goal: AssistantGoal = AssistantGoal.ANSWER,
    val userInput: String = "",
    val agentReply: String = "",
    val resolvedPlan: ResolvedPlanState? = null,
    val policyRiskLevel: String = "LOW_RISK_MOCK",
    val policyBlocked: Boolean = false,
    val policyConfirmationRequired: Boolean = false,
    val policyMessage: String = "",
    val confirmationPending: Boolean = false,
    val deleteAllPending: Boolean = false,
    val rememberRefusal: String? = null,
    val tasks: List<TaskItem> = emptyList(),
    val modelInventory: List<BundleInventory> = emptyList(),
    val modelTrustedSigners: List<TrustedSignerInfo> = emptyList(),
    val modelSignerStatus: String? = null,
    val modelSignerOperationId: Long = 0L,
    val modelSignerBusy: Boolean = false,
    val modelOperationMessage: String? = null,
    val modelDownloadProgress: Long = 0L,
    val modelDownloadTotal: Long = 0L,
    val modelDownloadBytesPerSecond: Long = 0L,
    val modelDownloadElapsedMillis: Long = 0L,
    val modelOperationBundle: String? = null,
    val modelOperationPhase: ModelOperationPhase = ModelOperationPhase.IDLE,
    val modelInventoryBusy: Boolean = false,
    val modelDownloadBusy: Boolean = false,
    val modelActivationBusy: Boolean = false,
    val modelOperationBusy: Boolean = false,
    val modelCancellationRequested: Boolean = false,
    val labPlanGoal: String = "schedule a briefing",
    val labPlanSteps: List<String> = emptyList(),
    val labBlockedCommand: String = "take a photo of me",
    val labBlockedRequiredSensor: String? = null,
    val labBlockReason: String = "",
    val labMessage: String = "No mock execution yet.",
    val labSensorObservations: List<SimulatedSensorObservation> = emptyList(),
    val labSensorMessage: String = "No mock sensor observations yet.",
    val labPredictionSituation: String = "phone idle",
    val labPredictionIssue: String = "Unknown",
    val labPredictions: List<Prediction> = emptyList(),
    val labPredictionMessage: String = "No mock prediction yet.",
    val labReminderCommand: String = "remind me to stretch in 500 ms",
    val labClockMs: Long = 0L,
    val labTriggeredReminderCommands: List<String> = emptyList(),
    val labPendingReminderCommands: List<String> = emptyList(),
    val labVoiceCondition: MeetingVoiceCondition = MeetingVoiceCondition.QUIET,
    val labWakeAttemptIntent: String = "help",
    val labWakeAttemptPermission: Boolean = true,
    val labWakeAttemptRiskLevel: String = "LOW_RISK_REAL",
    val labWakeAttemptFrameCount: Int = 32,
    val labWakeAttemptLastFrameHash: String = "No observed frames yet.",
    val labObservedLatestFrameHashes: List<String> = emptyList(),
    val labWakeAttemptMessage: String = "No local wake attempts yet.",
    val labLocalAudioPrompt: String = "summarize the local note",
    val labLocalAudioSessionStatus: String = "Local foreground audio is idle.",
    val labLocalAudioInputCreated: Boolean = false,
    val labLocalAudioReady: Boolean = false,
    val labLocalAudioTranscript: String = "",
    val labLocalAudioConfidence: Float = 0.0f,
    val labLocalAudioError: String? = null,
    val labLocalAudioMessage: String = "No local audio recording artifacts yet.",
    val labDraftText: String = "Provide absolute evidence that contact@example.com called +48500000000.",
    val labDraftIntent: String = "reply",
    val labDraftRedactedText: String = "No draft redaction yet.",
    val labDraftRedactionSuggestions: List<RedactionSuggestion> = emptyList(),
    val labDraftRedactionMessage: String = "No draft redaction suggestions yet.",
    val labExportBlockedReason: String? = null,
    val labActionReceiptMessage: String = "No action receipts yet.",
    val labRecordNoteText: String = "Lecture outline",
    val labRecordNoteStatus: String = "No note saved.",
    val labRecordDraftText: String = "Meeting reminder to completion",
    val labRecordDraftStatus: String = "No draft saved.",
    val labRecordChecklistTitle: String = "Calibration checklist",
    val labRecordChecklistStatus: String = "No checklist saved.",
    val labExportMessage: String = "No exports created yet.",
    val labExportReceiptMessage: String = "No export receipts yet.",
    val labWorkspaceSearchQuery: String = "Lecture",
    val labWorkspaceSearchResults: List<WorkspaceSearchResult> = emptyList(),
    val labWorkspaceMessage: String = "No workspace types created yet.",
    val labNoteId: String? = null,
    val labDraftId: String? = null,
    val labChecklistId: String? = null,
    val labListeningEnabled: Boolean = false,
    val labWakePhrase: String = "AI Companion",
    val labWakeDetected: Boolean = false,
    val labProtectedVisualDetected: Boolean = false,
    val labWakeConfidence: Float = 0.0f,
    val labWakeOverlayVisible: Boolean = false,
    val labWakeDebugMessage: String = "No wake activations yet.",
    val labPlanStatus: String = "Review a deterministic plan before execution.",
    val labRequiresConfirmation: Boolean = false,
    val labExternalBlocked: Boolean = false,
    val labRiskSummary: String = "No risk summary.",
    val labAuditHistory: List<AuditRecord> = emptyList(),
    val labFinalApprovalToken: FinalApprovalToken? = null,
    val labExecutionSummaries: List<ExecutionSummary> = emptyList(),
    val labSummaryId: String? = null,
    val labSummaryContent: String = "No sanitized summary created yet.",
    val labSummaryPreviewText: String = "No preview yet.",
    val labSummaryExportBlockedReason: String? = null,
    val labPrivacyDiagnostics: List<PrivacyDiagnostic> = emptyList(),
    val labRetentionPolicy: RetentionPolicy? = null,
    val labPrivacyBundlePreviewText: String = "No privacy bundle preview yet.",
    val labExportReceipts: List<RetentionExportReceipt> = emptyList(),
    val labRedactionSuggestions: List<RedactionSuggestion> = emptyList(),
    val labRedactedWorkspaceContent: String = "No redacted workspace content yet.",
    val labImportValidationReports: List<ImportValidationReport> = emptyList(),
    val labImportReview: ImportReview? = null,
    val labDeepClean: Boolean = false,
    val labWipeErasedFileCount: Int = 0,
    val labWipeError: String? = null,
    val recentJournal: List<JournalLine> = emptyList(),
    val onboarding: OnboardingState = OnboardingState.RULES,
    val onboardingInput: String = "",
    val onboardingCopy: OnboardingCopyState = OnboardingCopyState.GENERIC,
    val copyConfirmation: String? = null,
    val clipboardRiskSignalId: String? = null,
    val clipboardRiskReason: ClipboardRiskReason? = null,
    val pendingReminderShare: PendingReminderShare? = null,
    val environment: EnvironmentObservation? = null
)

/**
 * Screen form of a resolved plan. Actions are held as strings, and only the first one is acted on:
 * confirmAction and deleteAllAfterConfirm compare it with ActionType.DELETE_ALL.title.
 */
data class ResolvedPlanState(
    val goal: String,
    val memoryAllowed: List<String>,
    val modelSteps: List<String>,
    val actions: List<String>,
    val capabilitiesRequired: List<String>,
    val intentCode: String = "",
    val evidenceIncluded: List<String> = emptyList(),
    val evidenceExcluded: List<String> = emptyList(),
    val riskReason: String = ""
)

private enum class LastRememberPath {
    LAB,
    ONBOARDING
}

/**
 * A reminder waiting to be shared; UiState.pendingReminderShare is null while none waits.
 */
data class PendingReminderShare(
    val reminderId: String,
    val text: String
)

/**
 * journalRoot is handed to the deep clean together with filesDir, so a test or caller can point
 * the wipe at another journal directory name.
 */
class CompanionViewModel(
    application: Application,
    private val journalRoot: String = "interaction-journal"
) : AndroidViewModel(application) {
    /**
     * getExternalFilesDir returns null when app-specific external storage is unavailable, and the
     * store then falls back to a models directory under internal filesDir.
     */
    private val modelStore = LocalModelStore.create(
        context = application,
        configuredRoot = application.getExternalFilesDir("models") ?: File(application.filesDir, "models")
    )
    val modelRoot: File = modelStore.root
    /**
     * A getter, so it reads modelStore.bundles again on each access rather than keeping a copy.
     */
    val supportedModelBundles: List<ModelBundle> get() = modelStore.bundles
    val taskManager: TaskManager
    private val mutable: MutableStateFlow<UiState>
    private val audioRecorder = AudioRecorder(application)
    private val transcriber = LocalTranscriber()
    val ui: StateFlow<UiState>
    private var transcriptionEpoch = 0L
    private var modelInventoryJob: Job? = null
    private var modelSignerJob: Job? = null
    private var modelOperationJob: Job? = null
    /**
     * Incremented by each clearModelSigner call; a coroutine applies its result only while its own
     * captured value still equals this one.
     */
    private var modelSignerVersion = 0L
    private var modelCancelRequested = false

    /**
     * Applies change with the current state as receiver. MutableStateFlow.update may run the
     * lambda again under contention, so change must only build a copy and have no side effects.
     */
    private fun mutate(change: UiState.() -> UiState) = mutable.update { it.change() }

    /**
     * Any edit of the objective clears the plan and every policy flag, so a plan resolved for
     * earlier text can never be confirmed for new text; agentReply and rememberRefusal are left as
     * they were.
     */
    fun onGeneralObjective(value: String) = mutate {
        copy(
            userInput = value,
            resolvedPlan = null,
            policyRiskLevel = "LOW_RISK_MOCK",
            policyBlocked = false,
            policyConfirmationRequired = false,
            policyMessage = "",
            confirmationPending = false,
            deleteAllPending = false
        )
    }

    fun resolvePlan() {
        // While a delete-all waits for confirmation, a second resolve cancels it instead of
        // resolving again.
        if (ui.value.deleteAllPending) {
            cancelDeleteAll()
            return
        }
        val state = ui.value
        // The orchestrator is built for each call from the reminder store and the current tasks,
        // and it judges the input against the environment in the same state snapshot.
        val tasks = tasks()
        val orchestrator = PlanOrchestrator(storeRepository.reminderStore(), tasks)
        val result = orchestrator.processIntent(state.userInput, state.environment)
        val action = result.plan.actions.firstOrNull()
        // The audit snapshot is updated with the first action, which is null for a plan with no
        // actions, before the new plan reaches the UI.
        updateAuditSnapshot(env = state.environment, action = action)
        // Only a DELETE_ALL first action sets both the confirmation-required flag and
        // deleteAllPending. A blocked plan clears the previous agentReply, while an allowed one
        // keeps it, and any earlier remember refusal is dropped.
        mutate {
            copy(
                resolvedPlan = result.plan.toUi(),
                policyRiskLevel = result.risk.level,
                policyBlocked = result.blocked,
                policyConfirmationRequired = action == ActionType.DELETE_ALL,
                policyMessage = result.reason,
                confirmationPending = false,
                deleteAllPending = action == ActionType.DELETE_ALL,
                agentReply = if (result.blocked) "" else agentReply,
                rememberRefusal = null
            )
        }
    }

    fun confirmAction() {
        val state = ui.value
        // With no resolved plan, an empty action list or a blocked plan, nothing happens at all.
        val action = state.resolvedPlan?.actions?.firstOrNull() ?: return
        if (state.policyBlocked) return
        // Any other action is not executed here; it is only marked as pending confirmation, and
        // the comparison is by title because the plan holds its actions as strings.
        if (action != ActionType.DELETE_ALL.title) {
            mutate { copy(confirmationPending = true, policyConfirmationRequired = true) }
            return
        }
        deleteAllAfterConfirm()
    }

    /**
     * Public, so it checks again that the plan is unblocked and its first action is DELETE_ALL;
     * called in any other state it does nothing.
     */
    fun deleteAllAfterConfirm() {
        val state = ui.value
        val action = state.resolvedPlan?.actions?.firstOrNull()
        if (state.policyBlocked || action != ActionType.DELETE_ALL.title) return
        // Runs on the calling thread. Tasks are deleted and the state is reset whatever the wipe
        // returns: a failure only shows in labWipeError and the erased-file count.
        val result = PrivacyWipeService.deepCleanLocalData(
            filesRoot = getApplication<Application>().filesDir,
            journalRoot = journalRoot
        )
        // getAllTasks returns a copy, so deleting tasks does not disturb the iteration.
        taskManager.getAllTasks().forEach { taskManager.deleteById(it.id) }
        // Clears the conversation, plan, model output and redaction fields. The confirmation flag
        // stays true and the policy message records the deep clean, so the screen shows that
        // confirmation was given.
        mutate {
            copy(
                recentJournal = emptyList(),
                tasks = emptyList(),
                goal = AssistantGoal.ANSWER,
                userInput = "",
                agentReply = "",
                resolvedPlan = null,
                llmOutput = null,
                llmPromptError = null,
                redactionInput = null,
                redactionFindings = emptyList(),
                labDeepClean = true,
                labWipeErasedFileCount = result.erasedFileCount,
                labWipeError = result.error,
                confirmationPending = false,
                deleteAllPending = false,
                policyConfirmationRequired = true,
                policyMessage = "User confirmed deep clean"
            )
        }
    }

    /**
     * Unlike onGeneralObjective, this also empties the typed input and resets the goal to ANSWER,
     * but leaves agentReply untouched.
     */
    fun cancelDeleteAll() {
        mutate {
            copy(
                goal = AssistantGoal.ANSWER,
                userInput = "",
                resolvedPlan = null,
                policyRiskLevel = "LOW_RISK_MOCK",
                policyBlocked = false,
                policyConfirmationRequired = false,
                policyMessage = "",
                confirmationPending = false,
                deleteAllPending = false
            )
        }
    }

    /**
     * Resolves a delete-all plan and confirms it at once, so confirmAction goes on to the wipe.
     */
    fun deleteAllLocalData() {
        // policyBlocked is forced false because confirmAction and deleteAllAfterConfirm both stop
        // while it is set. deleteAllPending stays false, since no second confirmation step
        // follows.
        mutate {
            copy(
                goal = AssistantGoal.ANSWER,
                userInput = "",
                agentReply = "",
                resolvedPlan = ResolvedPlanState(goal = "", memoryAllowed = emptyList(), modelSteps = emptyList(), actions = listOf(ActionType.DELETE_ALL.title), capabilitiesRequired = emptyList()),
                policyBlocked = false,
                confirmationPending = true,
                deleteAllPending = false,
                policyConfirmationRequired = true,
                policyMessage = "User confirmed deep clean"
            )
        }
        // Reads back the state just written, finds DELETE_ALL as the first action and goes
        // straight on to the wipe.
        confirmAction()
    }

    /**
     * Changes UI state only. The model store is not touched here. The new objective drops any
     * resolved plan, as every edit of it does.
     */
    fun activateModel(id: String) {
        // For id "m1" the input becomes "retry after active model m1". This is a separate update
        // from the next line, so an observer can see the new input before the new active id.
        onGeneralObjective("retry after active model $id")
        mutate { copy(model = model.copy(activeId = id)) }
    }

    /**
     * The signer is removed from the store at once, before any UI change; only the inventory
     * reload that follows runs in a coroutine.
     */
    private fun clearModelSigner() {
        modelStore.clearTrustedSigner()
        // The earlier job is cancelled, but its inventory may already have arrived. With call A at
        // version 1 and call B raising it to 2, A's result fails the check and is dropped.
        val version = ++modelSignerVersion
        modelSignerJob?.cancel()
        mutable.update {
            it.copy(
                modelTrustedSigners = emptyList(),
                modelSignerOperationId = version,
                modelSignerBusy = true,
                modelSignerStatus = "Zaufany sygnatariusz jest usuwany. Nie trzeba publikowa\u0107 pustego manifestu ani odzyskiwa\u0107 klucza."
            )
        }
        // Runs on viewModelScope, so the job ends when the view model is cleared; success replaces
        // the inventory and ends the busy state.
        modelSignerJob = viewModelScope.launch {
            try {
                val inventory = modelStore.inventory()
                if (version == modelSignerVersion) {
                    mutable.update {
                        it.copy(
                            modelInventory = inventory,
                            modelSignerBusy = false,
                            modelSignerStatus = "Zaufany sygnatariusz i spowodowane zale\u017cno\u015bci zosta\u0142y wycofane. Klucz prywatny nie by\u0142 potrzebny."
                        )
                    }
                }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                // Cancellation is caught just above and leaves the state untouched, since the call
                // that cancelled it has already set its own status. Any other failure ends the
                // busy state with a status message, and only if this call is still the latest.
                if (version == modelSignerVersion) {
                    mutable.update {
                        it.copy(
                            modelSignerBusy = false,
                            modelSignerStatus = "Sygnatariusz zosta\u0142 wycofany, nie można od\u015bwie\u017cy\u0107 stron z` univoc\u0105 pami\u0119ci\u0105."
                        )
                    }
                }
            }
        }
    }

}
