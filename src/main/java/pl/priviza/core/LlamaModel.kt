/*
 * Streams text from a local GGUF model through a native API, either from a chat history or from an
 * image plus a question. Each request runs on the IO dispatcher under a mutex, so only one
 * generation uses the native handle at a time. The handle is loaded on first use and kept until
 * close frees it. A separate lock object guards the handle and the running-request marker, so
 * cancel and close can stop native work from other threads. Raw token bytes are decoded as UTF-8,
 * passed through a visible-answer filter and sent into the flow's channel.
 */
package pl.priviza.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LlamaModel(
    private val file: File,
    private val native: LlamaNativeApi = RealLlamaApi,
) : LocalLanguageModel, LocalVisionLanguageModel {
    private val mutex = Mutex()
    private val guard = Any()
    private var handle = 0L; private var activeRequest: Any? = null; @Volatile private var threadCount = 4
    /**
     * Clamped to 1..4, so 8 becomes 4 and 0 becomes 1; the value is read when a request begins, so
     * a change affects later requests.
     */
    fun setThreads(value: Int) { threadCount = value.coerceIn(1, 4) }
    /**
     * Native cancel is issued only while a loaded handle has a request in progress.
     */
    override fun cancel() { synchronized(guard) { if (handle != 0L && activeRequest != null) native.cancel(handle) } }
    override fun generate(messages: List<Message>, system: String): Flow<String> = generateInternal(messages, system, null)
    override fun describe(image: RgbImage, question: String): Flow<String> = generateInternal(emptyList(), ImageRequestRules.prompt(question), image)

    private fun generateInternal(messages: List<Message>, system: String, image: RgbImage?): Flow<String> = callbackFlow {
        // A fresh identity object lets cleanup tell whether the active request is still this one
        // and not a later one.
        val request = Any()
        val job = launch(Dispatchers.IO) {
            try {
                mutex.withLock {
                    // Compares the SHA-256 of the file with the expected lowercase hex digest.
                    suspend fun verify(target: File, expected: String) {
                        // Cancellation is checked between 64 KiB reads, so a cancelled collector
                        // stops hashing a large file early.
                        val digest = MessageDigest.getInstance("SHA-256"); target.inputStream().use { input -> val buffer = ByteArray(65_536); while (true) { currentCoroutineContext().ensureActive(); val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
                        check(digest.digest().joinToString("") { "%02x".format(it) } == expected)
                    }
                    try {
                        currentCoroutineContext().ensureActive()
                        val mmproj = File(file.parentFile, "qwen3.5-2b-mmproj.gguf")
                        // Image requests need a matching model file name, and both the model and
                        // the projector file must match fixed digests before loading.
                        if (image != null) {
                            check(file.name.contains("qwen3.5"))
                            verify(file, "aaf42c8b7c3cab2bf3d69c355048d4a0ee9973d48f16c731c0520ee914699223")
                            verify(mmproj, "7035e9cb8d7c6a9681d07eef9a364783e86ea4cd73faab2eabb4f43a101830c7")
                        }
                        if (handle == 0L) {
                            if (!file.isFile) throw IllegalStateException("Brak modelu Qwen3")
                            val loaded = native.load(file.absolutePath)
                            if (loaded == 0L) throw IllegalStateException("Nie można załadować GGUF")
                            // The handle is written under the guard so that cancel and close read
                            // it consistently.
                            synchronized(guard) { handle = loaded }
                        }
                        currentCoroutineContext().ensureActive()
                        // At most the last 8 messages are considered.
                        val currentHistory = messages.takeLast(8).toMutableList()
                        fun prompt() = if (image == null) LlamaChatFormat.format(file.name, currentHistory, system) else system
                        var input = prompt()
                        // Drop the oldest turns until the prompt fits the token budget, starting again at a user turn.
                        while (native.countTokens(handle, input) > 1700 && currentHistory.size > 1) { currentHistory.removeAt(0); while (currentHistory.size > 1 && currentHistory.first().role != "user") currentHistory.removeAt(0); input = prompt() }
                        // decodedText holds the text already given to the filter, and answered
                        // records whether any non-blank visible output appeared.
                        val bytes = ByteArrayOutputStream(); val visible = VisibleAnswerFilter(); var decodedText = ""; var answered = false
                        val context = currentCoroutineContext()
                        // Cancellation is checked and activeRequest is set under the same lock
                        // that cancel uses, so a cancel either sees this request or lands before
                        // begin and stops the request here.
                        synchronized(guard) {
                            context.ensureActive()
                            activeRequest = request
                            native.threads(handle, threadCount)
                            native.begin(handle)
                        }
                        val callback = object : TokenCallback { override fun onToken(chunk: ByteArray) {
                                // Wait for more bytes while the decoded text ends in an incomplete UTF-8 sequence.
                                bytes.write(chunk); val text = String(bytes.toByteArray(), Charsets.UTF_8); if (text.endsWith('\uFFFD')) return
                                // Only the suffix added since the last complete decode is fed to
                                // the filter; for example, "Ala" followed by "Ala ma" passes "
                                // ma".
                                val visibleDelta = visible.append(text.removePrefix(decodedText)); if (visibleDelta.isNotBlank()) answered = true
                                // If the channel no longer accepts items, the native generation is
                                // cancelled.
                                if (visibleDelta.isNotEmpty() && trySendBlocking(visibleDelta).isFailure) this@LlamaModel.cancel()
                                decodedText = text
                        }}
                        val code = if (image == null) native.generate(handle, input, callback, 192) else native.generateImage(handle, mmproj.absolutePath, image, input, callback, 192)
                        if (code < 0) throw IllegalStateException("Błąd LLM $code (limit kontekstu lub dekodowanie)")
                        // A run whose visible output was all blank fails instead of completing.
                        visible.finish(); currentCoroutineContext().ensureActive(); if (!answered) throw IllegalStateException("Model nie wygenerował odpowiedzi użytkownika")
                        close()
                    } catch (error: Exception) { close(error) }
                    finally {
                        // The image is cleared on success or failure, and the marker is reset only
                        // if it still belongs to this request.
                        image?.clear()
                        synchronized(guard) { if (activeRequest == request) activeRequest = null }
                    }
                }
            } finally { image?.clear() }
        }
        // When the collector stops, the job is cancelled and the native work for this request is
        // stopped.
        awaitClose { job.cancel(); synchronized(guard) { if (activeRequest == request && handle != 0L) native.cancel(handle) } }
    }
    /**
     * Taking the mutex first means freeing never overlaps a running generation, and resetting the
     * handle to 0 makes the next request load the model again.
     */
    suspend fun close(): Unit = mutex.withLock { synchronized(guard) { if (handle != 0L) native.free(handle); handle = 0; activeRequest = null } }
}
