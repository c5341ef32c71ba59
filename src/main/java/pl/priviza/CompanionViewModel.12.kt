package pl.priviza

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pl.priviza.core.EncryptedMemoryRepository
import pl.priviza.core.SemanticMemory

class CompanionViewModel(application: Application) : AndroidViewModel(application) {
    internal val mutable = MutableStateFlow(UiState())
    private val ui: StateFlow<UiState> = mutable.asStateFlow()
    internal val memory = EncryptedMemoryRepository(application)
    private val semantic = SemanticMemory(application)
    private val modelRoot = File(application.filesDir, "models")

    fun setSemanticEnabled(value: Boolean) {
        // Only enabling is refused during a model swap. Disabling always goes through, so the
        // feature can be switched off at any time.
        if (value && ui.value.modelOperationBusy) {
            mutable.update { it.copy(memoryEmbeddingState = "Poczekaj na zakończenie wymiany modeli") }
            return
        }
        interrupt()
        // Semantic search needs memory turned on and the local E5 model file present.
        val enabled = value &&
            ui.value.memoryEnabled &&
            File(modelRoot, "multilingual-e5-small-q8_0.gguf").isFile
        // Every toggle clears errors and results, so nothing from the previous state stays on
        // screen.
        mutable.update {
            it.copy(
                semanticEnabled = enabled,
                semanticError = emptyList(),
                semanticResults = emptyList(),
                memoryEmbeddingState = when {
                enabled -> "Lokalne E5 • indeks tworzony przy pierwszym wyszukiwaniu"
                value -> "Włącz pamięć i zaimportuj lokalny model E5"
                else -> "Pamięć semantyczna wyłączona"
            }
            )
        }
        // Close also runs when enabling was requested but memory or the model file was missing.
        if (!enabled) viewModelScope.launch { semantic.close() }
    }

    fun clearSemanticIndex() {
        // Search is switched off before the embeddings are deleted.
        setSemanticEnabled(false)
        viewModelScope.launch {
            try {
                memory.clearEmbeddings()
                mutable.update {
                    it.copy(memoryEmbeddingState = "Indeks usunięty. Wspomnienia pozostają w pamięci.")
                }
            } catch (_: Exception) {
                mutable.update {
                    it.copy(memoryEmbeddingState = "Nie udało się usunąć całego indeksu. Ponów usuwanie.")
                }
            }
        }
    }
}
