package pl.priviza

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.CameraInput
import pl.priviza.core.DeviceMetric
import pl.priviza.core.DeviceProfile
import pl.priviza.core.DeviceResourceReader
import pl.priviza.core.DeviceRuntimeRules
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.LlamaModel
import pl.priviza.core.LocalPresenceDetector
import pl.priviza.core.RearCameraInput
import pl.priviza.core.ResourceState
import pl.priviza.core.SemanticMemory
import pl.priviza.core.SherpaRecognizer
import pl.priviza.core.SherpaSynthesizer
import pl.priviza.core.SileroVad

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable.asStateFlow()
    private val settings = PrivateSettings.preferences(getApplication())
    private val resourceReader = DeviceResourceReader(getApplication())
    private val metrics = ArrayDeque<DeviceMetric>()
    private var metricPeak: Long? = null
    private var lastResourceRead = 0L
    private var pendingMetricExport: Pair<Long, List<DeviceMetric>>? = null
    private var foreground = false
    private val memory = EncryptedMemoryRepository(getApplication())
    private val semantic = SemanticMemory(getApplication(), settings)
    private val rearCamera = RearCameraInput(getApplication())
    private val cameraInput = CameraInput(getApplication())
    private val vad = SileroVad(getApplication())
    private val recognizer = SherpaRecognizer(getApplication())
    private val tts = SherpaSynthesizer(getApplication())
    private var llm = LlamaModel(getApplication())
    private val policyStore = LocalPolicyStore(getApplication())
    private val presenceDetector = LocalPresenceDetector(getApplication(), warningStore = policyStore)
    private var switchingModel = false
    private var resourceReleaseJob: Job? = null
    private var pressureReleased = false
    private var visionTurn = false

fun setDeviceProfile(profile: DeviceProfile) {
        // Stored by enum name. The refresh below applies the new plan at once.
        settings.edit().putString("deviceProfile", profile.name).apply()
        mutable.update { it.copy(deviceProfile = profile) }
        refreshDeviceState()
    }

    fun setStationaryEnabled(value: Boolean) {
        // Stays off unless requested while in the foreground and the plan allows heavy work.
        mutable.update { it.copy(stationaryEnabled = value && foreground && !it.devicePlan.blockHeavy) }
    }

fun setDiagnosticsEnabled(value: Boolean, keepExport: Boolean = false) {
        // Only enabling needs a visible session; disabling always proceeds.
        if (value && !foreground) {
            mutable.update {
                it.copy(error = "Diagnostyka wymaga widocznej sesji aplikacji")
            }
            return
        }
        // Toggling either way discards collected samples and the peak. keepExport only spares a
        // pending export.
        if (!keepExport) pendingMetricExport = null
        metrics.clear()
        metricPeak = null
        resourceReader.resetMetrics()
        mutable.update {
            it.copy(
                diagnosticsEnabled = value,
                deviceSamples = emptyList(),
                deviceSampleCount = 0,
                metricPeak = null,
            )
        }
        if (value) refreshDeviceState()
    }

private fun refreshDeviceState() {
        val resources: ResourceState = resourceReader.resources()
        val plan = DeviceRuntimeRules.plan(ui.value.deviceProfile, resources, resourceReader.model)
        mutable.update { it.copy(resourceState = resources, devicePlan = plan) }
        rearCamera.setIntervalMillis(plan.previewMs)
        cameraInput.setIntervalMillis(plan.previewMs)
        presenceDetector.setIntervalMillis(plan.presenceMs)
        llm.setThreads(plan.threads)
        tts.setThreads(plan.ttsThreads)
        recognizer.setThreads(plan.sttThreads)
        vad.setThreshold(plan.vadThreshold)
        // Presence is switched off rather than paused, so it needs an explicit re-enable.
        if (plan.pausePresence && ui.value.presenceEnabled) {
            setPresenceEnabled(false)
            mutable.update {
                it.copy(presenceNotice = "Analiza wstrzymana przez stan urządzenia. Włącz ponownie jawnie po ustąpieniu ograniczenia.")
            }
        }
        if (plan.stopCamera && ui.value.camera) {
            stopCamera()
            mutable.update {
                it.copy(pausedReason = plan.label)
            }
        }
        if (plan.blockVision && visionTurn) interrupt()
        if (plan.blockHeavy && ui.value.modelOperationBusy) cancelModelOperation()
        // Under heavy pressure, release all engines once until the pressure clears.
        if (plan.blockHeavy && !pressureReleased) {
            pressureReleased = true
            setStationaryEnabled(false)
            setInitiativeEnabled(false)
            stopMicrophone()
            // The busy flag and the active-job check keep a second release from starting while one
            // is still running or a model switch is under way.
            if (!switchingModel && resourceReleaseJob?.isActive != true) {
                switchingModel = true
                resourceReleaseJob = viewModelScope.launch {
                    try {
                        try {
                            llm.close()
                            semantic.close()
                            recognizer.close()
                            tts.close()
                            mutable.update {
                                it.copy(
                                    error = "Modele zwolnione po zgłoszeniu przeciążenia przez system. Uruchom sesję jawnie po ustąpieniu ograniczenia.",
                                )
                            }
                        } catch (_: Exception) {
                            mutable.update {
                                it.copy(error = "Nie udało się zwolnić wszystkich silników. Sesja zatrzymana.")
                            }
                        }
                    } finally {
                        // Cleared in finally, so a failed or cancelled release never leaves model
                        // switching blocked.
                        switchingModel = false
                    }
                }
            }
        } else if (!plan.blockHeavy) pressureReleased = false
        if (ui.value.diagnosticsEnabled) {
            val sample = resourceReader.metric(resources)
            metrics += sample
            // Caps the history at 20,000 samples by dropping the oldest first.
            while (metrics.size > 20_000) metrics.removeFirst()
            // The peak only counts samples that report processPss, and it starts from 0 after a
            // reset.
            sample.processPss?.let { value -> metricPeak = maxOf(metricPeak ?: 0L, value.toLong()) }
            // Exposes at most the last 8 samples. With 5 stored this is indices 0..4, and with 30
            // it is 22..29.
            val tail = (maxOf(0, metrics.size - 8) until metrics.size).map { metrics[it] }
            mutable.update { it.copy(deviceSamples = tail, deviceSampleCount = metrics.size, metricPeak = this.metricPeak) }
        }
        // Uses elapsedRealtime, so wall-clock changes do not affect the time since the last read.
        lastResourceRead = SystemClock.elapsedRealtime()
    }

fun prepareMetricExport(): Boolean {
        // With no samples, nothing is staged and the caller gets false.
        if (metrics.isEmpty()) {
            mutable.update { it.copy(error = "Brak próbek diagnostycznych do eksportu") }
            return false
        }
        // The pending export expires two minutes from now.
        pendingMetricExport = SystemClock.elapsedRealtime() + 120_000L to metrics.toList()
        return true
    }

fun cancelMetricExport() { pendingMetricExport = null }

}
