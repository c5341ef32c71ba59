package pl.priviza.core

import android.graphics.Bitmap
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import org.tensorflow.lite.Interpreter

/**
 * Person detection with the local EfficientDet-Lite0 model on camera frames, one frame per
 * interval, on its own thread; frames arriving meanwhile are dropped. Each result goes through
 * PresenceTracker. A frame that is almost black or has no variance (covered lens) is not analysed
 * and gives UNKNOWN. Evidence and failures are reported only while started: after stop() returns
 * no callback runs. The model is loaded on the first frame; a failure reports the error's type and
 * stops the detector.
 */
class LocalPresenceDetector(
    private val modelFile: File,
    private val onEvidence: (PresenceEvidence) -> Unit,
    private val onFailure: (String) -> Unit,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) : PresenceDetector {
    private val lock = Any()
    private val tracker = PresenceTracker()
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "presence").apply { isDaemon = true } }
    /** Used on the worker thread only. */
    private var interpreter: Interpreter? = null
    private var running = false
    private var closed = false
    private var generation = 0L
    private var busy = false
    private var lastAccepted = -1L
    private var interval = 2_000L

    /**
     * The plan's presence interval, kept within the tracker's 500..20000 ms.
     */
    fun setIntervalMillis(value: Long): Unit = synchronized(lock) {
        interval = value.coerceIn(500L, 20_000L)
        tracker.setCadence(interval)
    }

    override fun start(): Unit = synchronized(lock) {
        if (closed || running) return
        running = true
        generation += 1
        busy = false
        lastAccepted = -1L
        tracker.reset()
    }

    override fun stop(): Unit = synchronized(lock) {
        running = false
        generation += 1
        lastAccepted = -1L
        tracker.reset()
    }

    /**
     * Copies the frame at once, so the caller may recycle it after this returns. Dropped while
     * stopped, while a frame is being analysed, or within the interval after the last one.
     */
    override fun submit(frame: Bitmap) {
        val now = clock()
        val current = synchronized(lock) {
            if (!running || busy || (lastAccepted >= 0 && now >= lastAccepted && now - lastAccepted < interval)) return
            busy = true
            lastAccepted = now
            generation
        }
        try {
            val input = copy(frame)
            worker.execute { analyse(current, input) }
        } catch (_: Exception) {
            // A frame that cannot be copied (e.g. already recycled), or a detector closed
            // meanwhile, is skipped.
            synchronized(lock) { busy = false }
        }
    }

    /**
     * Stops, waits for a running analysis to end and releases the model, so its file may be
     * replaced.
     */
    suspend fun awaitStopped() {
        stop()
        val released = CompletableDeferred<Unit>()
        try {
            worker.execute { release(); released.complete(Unit) }
        } catch (_: RejectedExecutionException) {
            return
        }
        released.await()
    }

    fun close() {
        synchronized(lock) {
            closed = true
            running = false
            generation += 1
        }
        try { worker.execute { release() } } catch (_: RejectedExecutionException) { }
        worker.shutdown()
    }

    private class Frame(val pixels: ByteBuffer, val usable: Boolean)

    private fun copy(frame: Bitmap): Frame {
        val scaled = Bitmap.createScaledBitmap(frame, SIZE, SIZE, true)
        val argb = IntArray(SIZE * SIZE)
        try {
            scaled.getPixels(argb, 0, SIZE, 0, 0, SIZE, SIZE)
        } finally {
            // createScaledBitmap may hand back the frame itself, which belongs to the caller.
            if (scaled !== frame) scaled.recycle()
        }
        val pixels = ByteBuffer.allocateDirect(SIZE * SIZE * 3).order(ByteOrder.nativeOrder())
        var sum = 0.0
        var squares = 0.0
        for (value in argb) {
            val red = value ushr 16 and 0xFF
            val green = value ushr 8 and 0xFF
            val blue = value and 0xFF
            pixels.put(red.toByte()).put(green.toByte()).put(blue.toByte())
            val luma = 0.299 * red + 0.587 * green + 0.114 * blue
            sum += luma
            squares += luma * luma
        }
        argb.fill(0)
        pixels.rewind()
        val mean = sum / argb.size
        val deviation = sqrt(maxOf(0.0, squares / argb.size - mean * mean))
        return Frame(pixels, mean >= MIN_MEAN && deviation >= MIN_DEVIATION)
    }

    private fun analyse(current: Long, frame: Frame) {
        try {
            if (!frame.usable) {
                deliver(current) { tracker.observe(0f, null, false, clock(), 0L) }
                return
            }
            val engine = interpreter ?: Interpreter(modelFile).also { interpreter = it }
            val started = clock()
            val boxes = Array(1) { Array(DETECTIONS) { FloatArray(4) } }
            val classes = Array(1) { FloatArray(DETECTIONS) }
            val scores = Array(1) { FloatArray(DETECTIONS) }
            val count = FloatArray(1)
            engine.runForMultipleInputsOutputs(arrayOf<Any>(frame.pixels), mutableMapOf<Int, Any>(0 to boxes, 1 to classes, 2 to scores, 3 to count))
            // The most confident person (class 0) among the reported detections.
            var best = -1
            for (i in 0 until count[0].toInt().coerceIn(0, DETECTIONS)) {
                val score = scores[0][i]
                if (classes[0][i].roundToInt() == PERSON && score.isFinite() && (best < 0 || score > scores[0][best])) best = i
            }
            val now = clock()
            deliver(current) {
                if (best < 0) {
                    tracker.observe(0f, null, true, now, now - started)
                } else {
                    val (top, left, bottom, right) = boxes[0][best].map { it.coerceIn(0f, 1f) }
                    tracker.observe(scores[0][best], (left + right) / 2, true, now, now - started, (top + bottom) / 2, right - left, bottom - top)
                }
            }
        } catch (error: Exception) {
            release()
            fail(current, error)
        } finally {
            synchronized(lock) { busy = false }
        }
    }

    /** The tracker is updated and the callback runs under the lock that stop() takes. */
    private inline fun deliver(current: Long, evidence: () -> PresenceEvidence) {
        synchronized(lock) {
            if (running && current == generation) onEvidence(evidence())
        }
    }

    private fun fail(current: Long, error: Exception) {
        synchronized(lock) {
            if (!running || current != generation) return
            running = false
            generation += 1
            onFailure(error::class.java.simpleName)
        }
    }

    private fun release() {
        interpreter?.close()
        interpreter = null
    }

    private companion object {
        /** EfficientDet-Lite0 takes 320x320 RGB and reports 25 detections. */
        const val SIZE = 320
        const val DETECTIONS = 25
        const val PERSON = 0
        /** Mean luminance below 16 of 255 is a covered or dark lens; deviation below 6 is a plain frame. */
        const val MIN_MEAN = 16.0
        const val MIN_DEVIATION = 6.0
    }
}
