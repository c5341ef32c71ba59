package pl.priviza

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.LocalModelStore
import pl.priviza.core.PersonalityProfile

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    private val scratch = File(application.cacheDir, "whisper-scratch")
    /**
     * Every store file, including its recovery and retired copies, is opened with the same
     * transcriptKey().
     */
    private val transcript = TranscriptStore(
        EncryptedTextFile(File(application.filesDir, "transcript.enc"), transcriptKey()),
        EncryptedTextFile(File(application.filesDir, "transcript.enc.recovery"), transcriptKey()),
        EncryptedTextFile(File(application.filesDir, "transcript.enc.retired"), transcriptKey()),
    )
    private val memory = MemoryStore(
        EncryptedTextFile(File(application.filesDir, "memory.enc"), transcriptKey()),
        EncryptedTextFile(File(application.filesDir, "memory.enc.recovery"), transcriptKey()),
        transcript,
        EncryptedTextFile(File(application.filesDir, "memory.enc.retired"), transcriptKey()),
    )
    private val modelStore = LocalModelStore(application)
    private val settings = application.getSharedPreferences(
        "companion-settings",
        Context.MODE_PRIVATE,
    )
    /**
     * The whole initial state is read synchronously when the view model is constructed, and the
     * restored profile passes through safe() like a new one.
     */
    private val mutable = MutableStateFlow(
        UiState(
            transcript = safeRead { transcript.read() }.body,
            memory = safeRead { memory.read() }.body,
            modelInventory = safeRead(modelStore::snapshot),
            personality = PersonalityProfile(
                style = runCatching {
                    // An unknown stored style name makes valueOf throw, and the !! can throw too;
                    // runCatching turns both into TENDER.
                    ConversationStyle.valueOf(
                        settings.getString(
                            "style",
                            ConversationStyle.TENDER.name,
                        )!!,
                    )
                }.getOrDefault(ConversationStyle.TENDER),
                humor = settings.getFloat("humor", .4f),
                talkativeness = settings.getFloat("talkativeness", .6f),
                initiative = settings.getFloat("initiative", .5f),
                adult = settings.getBoolean("adult", false),
                flirtConsent = settings.getBoolean("flirtConsent", false),
            ).safe(),
            trustedModelSigners = safeRead(modelStore::trustedSigners),
        ),
    )
    private val ui: StateFlow<UiState> = mutable
    private var job: Job? = null
    private var modelSignerJob: Job? = null
    private var modelSignerVersion = 0L
    private var completedTranscript: String? = null
    private var foreground = false
    private var lastModelProgress = 0L
    private var modelCancelRequested = false

    private fun modelProgress(done: Long, total: Long) {
        // Postęp odświeżamy najwyżej co 250 ms; wartość końcowa przechodzi zawsze.
        val now = SystemClock.elapsedRealtime()
        // Intermediate updates closer than 250 ms to the last one are dropped; done == total
        // always passes. For example, calls at 0, 100 and 300 ms publish at 0 and 300.
        if (done != total && now - lastModelProgress < 250) return
        lastModelProgress = now
        // After a cancel request, progress stops reaching the UI, but the throttle timestamp still
        // advances.
        if (!modelCancelRequested) mutable.update {
            it.copy(modelBytesDone = done, modelBytesTotal = total)
        }
    }

    fun importLocalModel(
        bundleId: String,
        uri: Uri,
        pack: Boolean,
        requireSignature: Boolean,
    ) {
        // An unknown bundleId is ignored silently, with no status message.
        val bundle = modelStore.bundles.firstOrNull { it.id == bundleId } ?: return
        runModelOperation("Kopiuję i weryfikuję ${bundle.title}. Czujniki wyłączone.") {
            modelStore.import(bundle, uri, pack, requireSignature, ::modelProgress)
        }
    }

    fun verifyLocalModel(bundleId: String) {
        val bundle = modelStore.bundles.firstOrNull { it.id == bundleId } ?: return
        runModelOperation("Sprawdzam sumy ${bundle.title}") {
            modelStore.verify(bundle, ::modelProgress)
        }
    }

    fun rollbackLocalModel(bundleId: String) {
        val bundle = modelStore.bundles.firstOrNull { it.id == bundleId } ?: return
        runModelOperation("Wycofuję wymianę ${bundle.title}, zachowując obie wersje") {
            modelStore.rollback(bundle)
        }
    }

    fun retryModelRecovery() {
        runModelOperation("Odzyskuję przerwaną wymianę modeli") {
            modelStore.retryRecovery()
        }
    }

    fun previewModelSigner(uri: Uri) {
        // No key preview is started while an import, verify, rollback or recovery is running.
        if (ui.value.modelOperationBusy) return
        // Cancelling may come too late for a lookup that has already returned, so the version bump
        // below is what actually discards stale results.
        modelSignerJob?.cancel()
        modelSignerVersion++
        val version = modelSignerVersion
        modelSignerJob = viewModelScope.launch {
            try {
                val signer = modelStore.previewSigner(uri)
                // Both checks matter: a newer preview call bumps the version, so a slower earlier
                // lookup cannot overwrite its result, and nothing is shown while the screen is not
                // in the foreground.
                if (foreground && version == modelSignerVersion) {
                    mutable.update { it.copy(modelSignerPreview = signer) }
                }
            } catch (exception: Exception) {
                mutable.update {
                    it.copy(
                        status = "Nieobsługiwany klucz publiczny. " +
                            "Wybierz lokalny publiczny klucz RSA3072\u20138192, nigdy prywatny.",
                    )
                }
            }
        }
    }

    fun approveModelSigner() {
        val signer = ui.value.modelSignerPreview ?: return
        try {
            // The list is refetched from the store after trust() instead of appending the signer
            // locally.
            modelStore.trust(signer)
            mutable.update {
                it.copy(
                    modelSignerPreview = null,
                    trustedModelSigners = modelStore.trustedSigners(),
                    status = "Zatwierdzono klucz podpisu. Nadal wymagane są sumy obsługiwanego katalogu.",
                )
            }
        } catch (exception: Exception) {
            mutable.update { it.copy(status = "Nie udało się zatwierdzić klucza podpisu") }
        }
    }

    fun revokeModelSigner(fingerprint: String)
    {
        try {
            modelStore.revoke(fingerprint)
            mutable.update {
                it.copy(
                    trustedModelSigners = modelStore.trustedSigners(),
                    status = "Klucz usunięty z zaufanych. Nie usuwa to wcześniej sprawdzonych plików modeli.",
                )
            }
        } catch (exception: Exception) {
            mutable.update { it.copy(status = "Nie udało się usunąć zaufania do klucza") }
        }
    }

    fun dismissModelSigner() {
        mutable.update { it.copy(modelSignerPreview = null) }
    }

    fun setPersonality(profile: PersonalityProfile) {
        // Only this public path interrupts first; applyPersonality alone does not.
        interrupt()
        applyPersonality(profile)
    }

    private fun applyPersonality(profile: PersonalityProfile) {
        // Only the sanitised profile is persisted and shown, so stored settings and UI state stay
        // equal.
        val safe = profile.safe()
        settings.edit {
            putString("style", safe.style.name)
            putFloat("humor", safe.humor)
            putFloat("talkativeness", safe.talkativeness)
            putFloat("initiative", safe.initiative)
            putBoolean("adult", safe.adult)
            putBoolean("flirtConsent", safe.flirtConsent)
        }
        mutable.update { it.copy(personality = safe) }
    }

}
