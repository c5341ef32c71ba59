/*
 * Holds, in one immutable value, everything the screen shows: conversation state, model import
 * progress, backup, statistics, memory, camera, news, device diagnostics, mood, initiative and
 * presence data. Every field has a default, so a bare constructor call yields the starting screen,
 * with each optional feature off, no models marked ready and Polish status texts describing that
 * off state. As a Kotlin data class it is changed through copy with named fields, which leaves the
 * earlier instance untouched. The class runs no checks of its own, so keeping flags, lists and
 * status texts consistent with each other falls to the code that builds the copies.
 */
package pl.priviza

import android.graphics.Bitmap
import pl.priviza.core.BackupArchive
import pl.priviza.core.ConversationState
import pl.priviza.core.DeclaredMood
import pl.priviza.core.DeviceMetric
import pl.priviza.core.DevicePlan
import pl.priviza.core.DeviceProfile
import pl.priviza.core.EnvironmentObservation
import pl.priviza.core.InitiativeReason
import pl.priviza.core.InitiativeSettings
import pl.priviza.core.InteractionTrends
import pl.priviza.core.Memory
import pl.priviza.core.MemorySource
import pl.priviza.core.Message
import pl.priviza.core.ModelInventory
import pl.priviza.core.ModelSigner
import pl.priviza.core.MoodHistoryReport
import pl.priviza.core.MoodSample
import pl.priviza.core.NewsItem
import pl.priviza.core.NewsSource
import pl.priviza.core.NoteItem
import pl.priviza.core.PersonalityProfile
import pl.priviza.core.PresenceEvidence
import pl.priviza.core.ResourceState
import pl.priviza.core.TaskItem

/**
 * Defaults pair each disabled feature with matching data: initiativeEnabled is false while
 * initiativeReason starts at NO_CONSENT, and memory, semantic and mood fields start as empty lists
 * or null. newsSources is the only collection that starts non-empty, holding every NewsSource
 * entry, so all sources are selected even while internetEnabled is false. modelTransferDone and
 * modelTransferTotal both start at 0L, so a progress fraction taken from them before any transfer
 * has a zero divisor. Nullable fields such as backupPreview, trends, moodReport, peakProcessPss
 * and environment stay null until a value is supplied.
 */
data class UiState(
    val state: ConversationState = ConversationState.IDLE,
    val microphone: Boolean = false,
    val camera: Boolean = false,
    val status: String = "Zaimportuj modele przed rozmową.",
    val segments: Int = 0,
    val messages: List<Message> = emptyList(),
    val answer: String = "",
    val modelsReady: Boolean = false,
    val llmSize: String = "0.6B",
    val sttSize: String = "brak",
    val voiceName: String = "gosia",
    val bargeInAvailable: Boolean = false,
    val sessionActive: Boolean = false,
    val backupBusy: Boolean = false,
    val backupStatus: String = "Backup lokalny",
    val backupPreview: BackupArchive? = null,
    val trendsEnabled: Boolean = false,
    val trends: InteractionTrends? = null,
    val trendsStatus: String = "Statystyki wyłączone",
    val journalEnabled: Boolean = false,
    val journalStatus: String = "",
    val generating: Boolean = false,
    val speechRate: Float = 0.90f,
    val internetEnabled: Boolean = false,
    val newsSources: Set<NewsSource> = NewsSource.entries.toSet(),
    val newsItems: List<NewsItem> = emptyList(),
    val cameraFrame: Bitmap? = null,
    val cameraStatus: String = "Kamera wyłączona",
    val usbCameras: List<String> = emptyList(),
    val personality: PersonalityProfile = PersonalityProfile(),
    val followUpEnabled: Boolean = false,
    val semanticEnabled: Boolean = false,
    val semanticSources: List<MemorySource> = emptyList(),
    val similarMemories: List<MemorySource> = emptyList(),
    val semanticStatus: String = "Pamięć semantyczna wyłączona",
    val memoryEnabled: Boolean = false,
    val memories: List<Memory> = emptyList(),
    val pendingMemory: String? = null,
    val memoryStatus: String = "Pamięć wyłączona",
    val modelOperationBusy: Boolean = false,
    val modelOperationStatus: String = "Modele importowane wyłącznie lokalnie",
    val modelTransferDone: Long = 0L,
    val modelTransferTotal: Long = 0L,
    val modelInventory: List<ModelInventory> = emptyList(),
    val modelSignerPreview: ModelSigner? = null,
    val trustedModelSigners: List<ModelSigner> = emptyList(),
    val deviceProfile: DeviceProfile = DeviceProfile.AUTO,
    val resources: ResourceState = ResourceState(),
    val devicePlan: DevicePlan = DevicePlan(),
    val diagnosticsEnabled: Boolean = false,
    val deviceMetrics: List<DeviceMetric> = emptyList(),
    val metricCount: Int = 0,
    val peakProcessPss: Long? = null,
    val deviceStatus: String = "Profil nie zmienia modelu ani zgód",
    val stationaryEnabled: Boolean = false,
    val moodHistoryBusy: Boolean = false,
    val moodHistoryEnabled: Boolean = false,
    val moodHistorySamples: List<MoodSample> = emptyList(),
    val moodHistoryStatus: String = "Historia samooceny wyłączona",
    val moodTrendsEnabled: Boolean = false,
    val moodReport: MoodHistoryReport? = null,
    val moodEnabled: Boolean = false,
    val declaredMood: DeclaredMood? = null,
    val initiativeEnabled: Boolean = false,
    val available: Boolean = false,
    val initiativeSettings: InitiativeSettings = InitiativeSettings(),
    val initiativeReason: InitiativeReason = InitiativeReason.NO_CONSENT,
    val initiativeDecisions: List<String> = emptyList(),
    val presenceEnabled: Boolean = false,
    val presence: PresenceEvidence = PresenceEvidence(),
    val presenceStatus: String = "Analiza obecności wyłączona",
    val tasks: List<TaskItem> = emptyList(),
    val recentNotes: List<NoteItem> = emptyList(),
    val environment: EnvironmentObservation? = null
)
