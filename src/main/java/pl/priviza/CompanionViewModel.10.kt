package pl.priviza

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import pl.priviza.core.CompanionContext
import pl.priviza.core.ConversationState
import pl.priviza.core.EngagementSession
import pl.priviza.core.InitiativeLedger
import pl.priviza.core.InitiativeReason
import pl.priviza.core.InitiativeRequest
import pl.priviza.core.InitiativeSettings
import pl.priviza.core.ProactivePolicy
import pl.priviza.core.SelfReportedMood

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private var availableUntil = 0L
    private var conversationScreen = false
    private var foreground = false
    private var initiativeRefused = false
    private var initiativeSessionStartedAt = 0L
    private var lastMoodSampleId: String? = null
    private var lastSpeechAt: Long? = null
    private var pausedUntil: Long
    private var proactiveTurn = false
    private var switchingModel = false
    private var turn: Job? = null
    private var visionTurn = false
    private val mutable: MutableStateFlow<UiState>
    val ui: StateFlow<UiState>
    private val settings: SharedPreferences
    private val moodContext: SelfReportedMood
    private val proactivePolicy: ProactivePolicy
    private var initiativeLedger: InitiativeLedger
    private val engagement: EngagementSession

    fun setForeground(value: Boolean) {
        foreground = value
        if (value) {
            refreshDeviceState()
        }
        if (!value) {
            cancelModelOperation()
        }
        if (!value && visionTurn) {
            interrupt()
        }
        // Leaving the foreground switches off every optional feature and clears the last mood
        // sample, so nothing carries over to the next visit.
        if (!value) {
            setStationaryEnabled(false)
            setDiagnosticsEnabled(false, true)
            setMoodHistoryEnabled(false)
            setMoodTrendsEnabled(false)
            lastMoodSampleId = null
            setSemanticEnabled(false)
            engagement.clear()
            setTrendsEnabled(false)
            discardBackup()
        }
        if (!value) {
            setFollowUpEnabled(false)
            availableUntil = 0L
            setInitiativeEnabled(false)
            // When mood is neither enabled nor declared, only the context flag is turned off
            // instead of going through setMoodEnabled.
            if (!ui.value.moodEnabled && ui.value.declaredMood == null) {
                moodContext.enabled = false
            } else {
                setMoodEnabled(false)
            }
        }
    }

    fun setConversationScreen(value: Boolean) {
        // A pending backup preview counts as busy and would block initiatives, so opening the
        // conversation drops it.
        if (value && ui.value.backupPreview != null) {
            discardBackup()
        }
        conversationScreen = value
        if (!value && proactiveTurn) {
            interrupt()
        }
    }

    fun setInitiativeEnabled(value: Boolean) {
        if (!value && proactiveTurn) {
            interrupt()
        }
        initiativeRefused = false
        availableUntil = 0L
        // Every toggle, on or off, starts a new initiative session and drops any refusal and
        // declared availability.
        initiativeSessionStartedAt = SystemClock.elapsedRealtime()
        mutable.update {
            it.copy(
                initiativeEnabled = value,
                declaredAvailable = false,
                initiativeReason = if (value) InitiativeReason.UNAVAILABLE else InitiativeReason.NO_CONSENT,
            )
        }
    }

    fun declareAvailable(value: Boolean) {
        // Availability lasts ten minutes.
        availableUntil = if (value) SystemClock.elapsedRealtime() + 600000 else 0L
        mutable.update { it.copy(declaredAvailable = value) }
        if (!value && proactiveTurn) {
            interrupt()
        }
    }

    fun setInitiativeSettings(value: InitiativeSettings) {
        // The sanitized values are both stored and shown, so preferences never hold the raw input.
        val safe = value.safe()
        settings.edit().putInt("quietStart", safe.quietStart).putInt("quietEnd", safe.quietEnd)
            .putInt("initiativeLimit", safe.dailyLimit).apply()
        mutable.update { it.copy(initiativeSettings = safe) }
        // A proactive turn started under the old settings is stopped.
        if (proactiveTurn) {
            interrupt()
        }
    }

    /**
     * initiativeRefused is only cleared again by setInitiativeEnabled, so the PAUSED reason holds
     * until initiative is toggled.
     */
    private fun refuseInitiatives() {
        initiativeRefused = true
        availableUntil = 0L
        mutable.update {
            it.copy(
                declaredAvailable = false,
                initiativeReason = InitiativeReason.PAUSED,
            )
        }
    }

    fun stopAnswer() {
        refuseInitiatives()
        interrupt()
    }

    fun setFollowUpEnabled(value: Boolean) {
        if (proactiveTurn) {
            interrupt()
        }
        // Follow-ups stay off while memory is disabled, whatever value is passed.
        mutable.update { it.copy(followUpEnabled = value && it.memoryEnabled) }
    }

    private fun initiativeRequest(
        ignoreTurn: Boolean = false,
        ledger: InitiativeLedger = initiativeLedger,
    ): InitiativeRequest {
        // The monotonic clock drives availableUntil and the session start; the wall clock drives
        // pausedUntil and the local date and time used for quiet hours.
        val now = SystemClock.elapsedRealtime()
        val wallNow = System.currentTimeMillis()
        val local = Instant.ofEpochMilli(wallNow).atZone(ZoneId.systemDefault())
        val snapshot = ui.value
        val paused = snapshot.state == ConversationState.PAUSED || wallNow < pausedUntil
        // Any running turn or pending work keeps the companion busy.
        val busy = (!ignoreTurn && turn?.isActive == true) ||
            switchingModel ||
            snapshot.pendingMemory != null ||
            snapshot.modelOperationBusy ||
            snapshot.backupBusy ||
            snapshot.backupPreview != null ||
            snapshot.devicePlan.blockInitiatives ||
            !snapshot.modelsReady ||
            listOf(
                ConversationState.TRANSCRIBING,
                ConversationState.THINKING,
                ConversationState.SPEAKING,
            ).contains(snapshot.state)
        val context = CompanionContext(
            foreground,
            conversationScreen,
            availableUntil,
            lastSpeechAt,
            paused,
            busy,
            snapshot.presence,
        )
        return InitiativeRequest(
            snapshot.initiativeEnabled,
            initiativeRefused,
            initiativeSessionStartedAt,
            now,
            wallNow,
            local.toLocalDate(),
            local.toLocalTime(),
            snapshot.personality.initiative,
            snapshot.initiativeSettings,
            context,
            ledger,
        )
    }

    /**
     * Rebuilds the request with ignoreTurn so the running turn is not counted as busy, and reuses
     * the original ledger. It fails if the local date changed or either clock went backwards since
     * the original request.
     */
    private fun initiativeStillAllowed(original: InitiativeRequest): Boolean {
        val fresh = initiativeRequest(true, original.ledger)
        return fresh.today == original.today && fresh.now >= original.now &&
            fresh.wallNow >= original.wallNow &&
            proactivePolicy.decide(fresh) == InitiativeReason.ALLOWED
    }
}
