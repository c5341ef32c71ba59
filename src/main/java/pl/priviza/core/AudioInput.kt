/*
 * Captures 16 kHz mono 16-bit microphone audio through the VOICE_COMMUNICATION source and enables
 * the platform echo canceller when it can. It reads 512-sample frames on an IO coroutine, scales
 * them to floats and feeds them to a fresh AudioSegmenter. Finished utterances are delivered
 * through onSegment. A running flag and an epoch counter are shared by start and stop, and both
 * methods are synchronized. Every start and every stop increments the epoch. A read loop therefore
 * ends as soon as the epoch moves past the value captured when that loop began, even if a newer
 * session is already running.
 */
package pl.priviza.core

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Sesja mikrofonu; stop() zwalnia AudioRecord i efekt AEC. */
class AudioInput(
    private val vad: VadEngine = EnergyVad()
) {
    /**
     * This flag is set by start and cleared by stop. Because start uses getAndSet, a second start
     * while running returns without touching the session.
     */
    private val running = AtomicBoolean(false)
    /**
     * This is the generation counter. Each read loop captures its value and compares it on every
     * iteration.
     */
    private val epoch = AtomicInteger()
    private var record: AudioRecord? = null
    private var job: Job? = null
    private var echoCanceler: AcousticEchoCanceler? = null

    /**
     * Volatile because the value is written under the lock but may be read from any thread.
     */
    @Volatile
    var echoCancellationEnabled: Boolean = false
        private set

    val active: Boolean get() = running.get()

    @SuppressLint("MissingPermission")
    @Synchronized
    fun start(
        scope: CoroutineScope,
        onSegment: (FloatArray) -> Unit,
        onError: (String) -> Unit,
        onSpeechStarted: () -> Unit = {}
    ) {
        if (running.getAndSet(true)) return
        val startGeneration = epoch.incrementAndGet()
        try {
            // A zero or negative result, which means an error, fails the check and goes to the
            // catch block.
            val min = AudioRecord.getMinBufferSize(
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            check(min > 0)
            // The buffer is at least 6400 bytes, which is 3200 samples or 200 ms at 16 kHz. If the
            // minimum is 1280, 6400 is used.
            val recorder = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(min, 6400)
            )
            // The recorder is stored before the state check so that stop() in the catch block
            // releases a recorder that failed to initialize.
            record = recorder
            check(recorder.state == AudioRecord.STATE_INITIALIZED)
            // If the effect is unavailable, returns null or throws, recording continues without
            // echo cancellation.
            echoCanceler = if (AcousticEchoCanceler.isAvailable()) {
                try {
                    AcousticEchoCanceler.create(recorder.audioSessionId)?.apply { enabled = true }
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
            // This reflects what the effect reports after being enabled, not what was requested.
            echoCancellationEnabled = echoCanceler?.enabled == true
            vad.reset()
            recorder.startRecording()
            // A new segmenter is made for each start, so audio buffered in an earlier session is
            // never carried over.
            job = scope.launch(Dispatchers.IO) {
                val segmenter = AudioSegmenter(vad, onSpeechStarted = onSpeechStarted)
                val shorts = ShortArray(512)
                val floats = FloatArray(512)
                while (isActive && running.get() && epoch.get() == startGeneration) {
                    val read = recorder.read(shorts, 0, shorts.size)
                    // A short positive read, or zero, skips the frame, because the segmenter
                    // accepts exactly 512 samples.
                    if (read != shorts.size) {
                        if (read < 0) {
                            // A read cut short by stop() or a later start is not a fault.
                            if (epoch.get() == startGeneration) {
                                onError("Mikrofon został zajęty lub przestał być dostępny.")
                                stop()
                            }
                            break
                        }
                        continue
                    }
                    for (index in floats.indices) {
                        // Dividing by 32767 maps 16384 to about 0.50002, and -32768 to slightly
                        // below -1.
                        floats[index] = shorts[index] / Short.MAX_VALUE.toFloat()
                    }
                    // onSegment runs on the IO thread.
                    segmenter.accept(floats)?.let(onSegment)
                }
            }
        } catch (_: Exception) {
            // stop() clears running and frees partly created objects, so a later start can try
            // again.
            stop()
            onError("Nie można uruchomić mikrofonu. Sprawdź uprawnienie.")
        }
    }

    @Synchronized
    fun stop() {
        // running is cleared and the epoch bumped before the recorder stops. A read that then
        // returns negative sees a changed epoch and exits without reporting an error.
        running.set(false)
        epoch.incrementAndGet()
        job?.cancel()
        job = null
        val old = record
        record = null
        old?.let {
            try {
                // A throwing stop() is ignored so that release() still runs.
                it.stop()
            } catch (_: Exception) {
            }
            it.release()
        }
        echoCanceler?.release()
        echoCanceler = null
        echoCancellationEnabled = false
    }
}
