package pl.priviza

import android.app.Application
import android.graphics.Bitmap
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import pl.priviza.core.CameraInput
import pl.priviza.core.LocalModelStore
import pl.priviza.core.LocalPresenceDetector
import pl.priviza.core.PresenceEvidence
import pl.priviza.core.RearCameraInput

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val modelStore = LocalModelStore(application)
    private val rearCamera = RearCameraInput(application)
    private val presenceDetector = LocalPresenceDetector(application)
    private val cameraInput = CameraInput(application)
    private val mutable = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = mutable
    /**
     * Time of the last received frame from SystemClock.elapsedRealtime(); 0L means no live camera
     * and is set on every stop or error.
     */
    private var frameAt = 0L
    /**
     * While true, losing or stopping the camera also calls interrupt().
     */
    private var visionTurn = false

    fun setPresenceEnabled(value: Boolean) {
        // Enabling is refused during a model swap or recovery. Disabling skips this and every
        // later check.
        if (value && (ui.value.modelOperationBusy || modelStore.recoveryIssue != null)) {
            mutable.update {
                it.copy(
                    presenceStatus = "Poczekaj na zakończenie wymiany lub odzyskanie modeli",
                )
            }
            return
        }
        if (value && ui.value.devicePlan.pausePresence) {
            mutable.update {
                it.copy(
                    presenceStatus = it.devicePlan.label,
                )
            }
            return
        }
        if (!value) {
            presenceDetector.stop()
            mutable.update {
                it.copy(
                    presenceEnabled = false,
                    presence = PresenceEvidence(),
                    presenceStatus = "Analiza obecności wyłączona",
                )
            }
            return
        }
        // This flag turns true as soon as a start is requested, so presence can be enabled while
        // the camera is still connecting.
        if (!ui.value.camera) {
            mutable.update {
                it.copy(
                    presenceStatus = "Najpierw włącz wybraną kamerę, potem analizę obecności",
                )
            }
            return
        }
        // The flag is set before start() so the next cameraFrame already submits frames.
        mutable.update {
            it.copy(
                presenceEnabled = true,
                presenceStatus = "Analiza lokalna • wynik niepewny, bez identyfikacji osoby",
            )
        }
        presenceDetector.start()
    }

    fun startRearCamera(owner: LifecycleOwner) {
        if (ui.value.modelOperationBusy) {
            mutable.update { it.copy(cameraStatus = "Poczekaj na zakończenie operacji modeli") }
            return
        }
        if (ui.value.devicePlan.stopCamera) {
            mutable.update {
                it.copy(
                    cameraStatus = it.devicePlan.label,
                )
            }
            return
        }
        // Stopping first keeps only one source running and clears presence, so presence must be
        // re-enabled after switching cameras.
        stopCamera()
        mutable.update { it.copy(camera = true, cameraStatus = "Łączenie z tylną kamerą…") }
        rearCamera.start(owner, ::cameraFrame, ::cameraError)
    }

    fun refreshUsbCameras() {
        try {
            mutable.update {
                it.copy(
                    usbCameras = cameraInput.externalIds(),
                    cameraStatus = "Wybierz kamerę i włącz ją świadomie",
                )
            }
        } catch (e: Exception) {
            mutable.update { it.copy(cameraStatus = "Nie udało się odczytać listy kamer USB") }
        }
    }

    fun startUsbCamera(id: String) {
        if (ui.value.modelOperationBusy) {
            mutable.update { it.copy(cameraStatus = "Poczekaj na zakończenie operacji modeli") }
            return
        }
        if (ui.value.devicePlan.stopCamera) {
            mutable.update {
                it.copy(
                    cameraStatus = it.devicePlan.label,
                )
            }
            return
        }
        stopCamera()
        mutable.update { it.copy(camera = true, cameraBitmap = null, cameraStatus = "Łączenie z kamerą USB…") }
        try {
            cameraInput.startUsb(id, ::cameraFrame, ::cameraError)
        } catch (e: Exception) {
            cameraInput.stop(); cameraError()
        }
    }

    fun startWifiCamera(address: String) {
        if (ui.value.modelOperationBusy) {
            mutable.update { it.copy(cameraStatus = "Poczekaj na zakończenie operacji modeli") }
            return
        }
        if (ui.value.devicePlan.stopCamera) {
            mutable.update {
                it.copy(
                    cameraStatus = it.devicePlan.label,
                )
            }
            return
        }
        stopCamera()
        mutable.update {
            it.copy(
                camera = true,
                cameraBitmap = null,
                cameraStatus = "Łączenie z kamerą w lokalnej sieci…",
            )
        }
        try {
            cameraInput.startWifi(address, viewModelScope, ::cameraFrame, ::cameraError)
        } catch (e: Exception) {
            cameraInput.stop(); cameraError()
        }
    }

    private fun cameraFrame(frame: Bitmap) {
        frameAt = SystemClock.elapsedRealtime()
        mutable.update {
            it.copy(
                camera = true,
                cameraBitmap = frame,
                cameraStatus = "Podgląd aktywny • klatki tylko w RAM",
            )
        }
        // This reads state after the update above, so a frame is submitted only while presence is
        // currently enabled.
        if (ui.value.presenceEnabled) presenceDetector.submit(frame)
    }

    /**
     * Any source failure disables presence and the camera; nothing restarts automatically.
     */
    private fun cameraError() {
        frameAt = 0L
        if (visionTurn) interrupt()
        presenceDetector.stop()
        mutable.update {
            it.copy(
                presenceEnabled = false,
                presence = PresenceEvidence(),
            )
        }
        mutable.update {
            it.copy(
                camera = false,
                cameraBitmap = null,
                cameraStatus = "Kamera niedostępna lub rozłączona. Sprawdź zgodność USB albo lokalny adres JPEG/MJPEG. Włącz ponownie jawnie.",
            )
        }
    }

    /**
     * Presence is cleared before the sources stop producing frames. The camera status is written
     * last.
     */
    fun stopCamera() {
        frameAt = 0L
        if (visionTurn) interrupt()
        rearCamera.stop()
        presenceDetector.stop()
        mutable.update {
            it.copy(
                presenceEnabled = false,
                presence = PresenceEvidence(),
                presenceStatus = "Analiza obecności wyłączona",
            )
        }
        cameraInput.stop()
        mutable.update { it.copy(camera = false, cameraBitmap = null, cameraStatus = "Kamera wyłączona") }
    }

    fun cameraPermissionDenied() {
        // This overwrites the "Kamera wyłączona" status that stopCamera sets.
        stopCamera()
        mutable.update {
            it.copy(
                cameraStatus = "Brak zgody na kamerę",
            )
        }
    }

}
