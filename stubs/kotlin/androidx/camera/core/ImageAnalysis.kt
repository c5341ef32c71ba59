// Stand-in for CameraX's ImageAnalysis use case (androidx.camera isn't served here). The back camera is a
// device this host lacks: once bound, it delivers a frame about every 33 ms (30 fps) from the image file
// that the system property "standin.camera.image" names, else a plain grey 640x480 frame; as with
// STRATEGY_KEEP_ONLY_LATEST, frames that arrive while the analyzer still holds one are dropped. Frames
// flow only while the bound lifecycle is at least STARTED, and a destroyed lifecycle unbinds.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ImageAnalysis private constructor() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build() = ImageAnalysis()
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    private var capture: ScheduledFuture<*>? = null
    private val frameOpen = AtomicBoolean(false)

    @Synchronized fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    @Synchronized fun clearAnalyzer() {
        executor = null
        analyzer = null
    }

    @Synchronized internal fun bind(owner: LifecycleOwner) {
        if (capture != null) return
        capture = camera.scheduleAtFixedRate({ deliver(owner) }, 0, 33, TimeUnit.MILLISECONDS)
    }

    @Synchronized internal fun unbind() {
        capture?.cancel(false)
        capture = null
    }

    private fun deliver(owner: LifecycleOwner) {
        val state = owner.lifecycle.currentState
        if (state == Lifecycle.State.DESTROYED) { unbind(); return }
        if (!state.isAtLeast(Lifecycle.State.STARTED)) return
        val (executor, analyzer) = synchronized(this) { (executor ?: return) to (analyzer ?: return) }
        if (!frameOpen.compareAndSet(false, true)) return
        val image = ImageProxy(frame, ImageInfo(0)) { frameOpen.set(false) }
        try {
            executor.execute { analyzer.analyze(image) }
        } catch (_: Exception) {
            frameOpen.set(false)
        }
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0

        private val camera = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "standin-back-camera").apply { isDaemon = true }
        }

        private val frame: Bitmap by lazy {
            System.getProperty("standin.camera.image")?.let { BitmapFactory.decodeFile(it) }
                ?: Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF808080.toInt()) }
        }
    }
}
