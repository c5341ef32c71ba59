/*
 * Binds a CameraX ImageAnalysis use case on the back camera and hands throttled, upright,
 * downscaled Bitmaps to a callback on the main thread. A generation counter, bumped by every stop,
 * invalidates provider listeners, analyzer callbacks and pending deliveries from earlier starts.
 * deliveryPending keeps at most one frame in flight until the main-thread callback finishes.
 */
package pl.priviza.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class RearCameraInput(private val context: Context) {
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Frames that arrive while a delivery is queued are dropped.
     */
    private val deliveryPending = AtomicBoolean(false)
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    /**
     * Each start captures this value, and a later mismatch means that session was stopped or
     * replaced.
     */
    @Volatile private var generation = 0L
    private var lastFrame = 0L
    @Volatile private var intervalMs = 500L

    fun setIntervalMillis(value: Long) { intervalMs = value.coerceIn(500L, 10_000L) }

    fun start(owner: LifecycleOwner, frame: (Bitmap) -> Unit, error: () -> Unit) {
        stop()
        // Setting lastFrame to 0 lets the first frame of a session through immediately.
        val current = generation; lastFrame = 0L
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // The provider may resolve after a stop or restart, so a stale listener returns
            // without binding.
            if (current != generation) return@addListener
            try {
                val cameraProvider = future.get()
                provider = cameraProvider
                val useCase = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                analysis = useCase
                useCase.setAnalyzer(worker) { image ->
                    try {
                        val now = SystemClock.elapsedRealtime()
                        // A frame is processed only if its session is current, the interval has
                        // elapsed and no delivery is pending.
                        if (current == generation && (lastFrame == 0L || now - lastFrame >= intervalMs) &&
                            deliveryPending.compareAndSet(false, true)) {
                            lastFrame = now
                            val source = image.toBitmap()
                            val rotation = image.imageInfo.rotationDegrees
                            // The frame is rotated by rotationDegrees to be upright, and the
                            // source is recycled once a separate rotated copy exists.
                            val oriented = if (rotation == 0) source else Bitmap.createBitmap(source, 0, 0,
                                source.width, source.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
                            if (oriented !== source) source.recycle()
                            // The longest side is capped at 640. A 1280×720 frame gets scale 0.5
                            // and becomes 640×360, while smaller frames pass unscaled.
                            val scale = minOf(1f, 640f / maxOf(oriented.width, oriented.height))
                            val output = if (scale == 1f) oriented else Bitmap.createScaledBitmap(
                                oriented, (oriented.width * scale).toInt().coerceAtLeast(1),
                                (oriented.height * scale).toInt().coerceAtLeast(1), true).also { oriented.recycle() }
                            ContextCompat.getMainExecutor(context).execute {
                                // The callback receives the bitmap, and stale sessions recycle it
                                // instead. The pending flag clears even if the callback throws.
                                try { if (current == generation) frame(output) else output.recycle() }
                                finally { deliveryPending.set(false) }
                            }
                        }
                    } catch (e: Exception) {
                        // The flag is released first so later frames are not blocked, then the
                        // session is stopped and the error is reported only if it is still
                        // current.
                        deliveryPending.set(false)
                        ContextCompat.getMainExecutor(context).execute { if (current == generation) { stop(); error() } }
                    } finally { image.close() }
                }
                cameraProvider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, useCase)
            } catch (e: Exception) { stop(); error() }
        }, ContextCompat.getMainExecutor(context))
    }

    fun stop() {
        // The counter is bumped before unbinding so already queued work sees the mismatch.
        generation++
        analysis?.clearAnalyzer()
        analysis?.let { provider?.unbind(it) }
        analysis = null
    }

    fun close() { stop(); worker.shutdown() }
}
