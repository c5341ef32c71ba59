/*
 * Turns text into 384-value float vectors through native code, and loads the model only when it is
 * first used. The first embed checks the file's SHA-256 against HASH, then loads it into a native
 * handle that later calls reuse. The mutex serialises embed and close. Guard lets cancel reach the
 * handle while an embed runs.
 */
package pl.priviza.core

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class E5EmbeddingModel(
    private val file: File
) : LocalEmbeddingModel {

    companion object {

        const val HASH =
            "0a34067a40f25d3149b36885faa62bee0e5284d0f9edc102acfc00e115d953e8"
    }

    private val mutex = Mutex()
    private val guard = Any()
    private var handle = 0L
    override suspend fun embed(text: String, query: Boolean): FloatArray = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A zero handle means not yet loaded or already closed, so the next call verifies and
            // loads the file again.
            if (handle == 0L) {
                // Verify the model file's SHA-256 before handing it to native code.
                val digest = MessageDigest.getInstance("SHA-256")

                file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Lets a cancelled caller stop hashing between 64 KiB chunks.
                        currentCoroutineContext().ensureActive()

                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break

                        digest.update(buffer, 0, bytesRead)
                    }
                }

                // Lowercase hex with two characters per byte, matching the form of HASH.
                val actualHash = digest.digest().joinToString("") {
                    "%02x".format(it)
                }

                check(actualHash == HASH)

                val loaded = EmbeddingBridge.load(file.absolutePath)
                check(loaded != 0L)

                // Written under guard because cancel takes only guard, never the mutex.
                synchronized(guard) {
                    handle = loaded
                }
            }

            val context = currentCoroutineContext()

            synchronized(guard) {
                // Checked in the same lock as begin, so a cancellation already seen stops here
                // before any native work starts.
                context.ensureActive()

                EmbeddingBridge.begin(handle)
            }

            val prefix =
                if (query) "query: "
                else "passage: "

            // The text is cut to 1,200 characters before the prefix is added. A null result throws
            // IllegalArgumentException.
            val raw = requireNotNull(
                EmbeddingBridge.embed(
                    handle,
                    prefix + text.take(1_200)
                )
            )

            try {
                context.ensureActive()

                check(
                    raw.size == 384 &&
                        raw.all(Float::isFinite)
                )

                raw
            } catch (error: Exception) {
                // Zeroes the vector before rethrowing when the call was cancelled or the output is
                // the wrong size or contains non-finite values.
                raw.fill(0.0f)
                throw error
            }
        }
    }
    override fun cancel() {
        synchronized(guard) {
            if (handle != 0L) {
                EmbeddingBridge.cancel(handle)
            }
        }
    }

    override suspend fun close() {
        // Runs before taking the mutex, so a running embed can be interrupted and release it.
        cancel()

        withContext(Dispatchers.IO) {
            mutex.withLock {
                synchronized(guard) {
                    if (handle != 0L) {
                        EmbeddingBridge.free(handle)
                    }

                    handle = 0L
                }
            }
        }
    }
}
