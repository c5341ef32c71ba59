/*
 * Speaks text with a sherpa-onnx offline VITS model on the IO dispatcher and streams the float
 * samples to an AudioTrack. A mutex serializes speak(), voice and thread changes and close(), so
 * the lazily built engine is never released while a speak() is using it. A generation counter acts
 * as the cancellation token. stop() increments it, and speak() compares it with the value captured
 * at entry before building the engine, during synthesis, while writing and while draining.
 */
package pl.priviza.core

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SherpaSynthesizer(private val root: File, preferredVoice: String? = null) : SpeechSynthesizer {
    private val mutex = Mutex()
    private var engine: OfflineTts? = null
    @Volatile private var track: AudioTrack? = null
    @Volatile var playbackActive = false
        private set
    /**
     * Each stop() increments this, and any speak() holding an older value abandons its work.
     */
    private val generation = AtomicInteger()    
    /**
     * Falls back to "gosia" when the preferred name is null, unsupported or has no model file; the
     * fallback's own file is only checked later, in speak().
     */
    var voiceName = if (preferredVoice != null && preferredVoice in listOf("gosia", "mc_speech") && File(root, "vits-piper-pl_PL-$preferredVoice-medium/pl_PL-$preferredVoice-medium.onnx").isFile) preferredVoice else "gosia"
        private set
    @Volatile var speechRate = 0.9f
        set(value) { require(value in 0.8f..1.1f); field = value }
    @Volatile private var threads = 2

    /**
     * Threads are clamped to 1..4. Releasing the engine makes the next speak() rebuild it with the
     * new count; the lock keeps it from being released while a speak() uses it.
     */
    suspend fun setThreads(value: Int) = mutex.withLock {
        val next = value.coerceIn(1, 4)
        if (next != threads) {
            threads = next
            runCatching { engine?.release() }
            engine = null
        }
    }

    suspend fun selectVoice(name: String) {
        require(name in listOf("gosia", "mc_speech"))
        check(File(root, "vits-piper-pl_PL-$name-medium/pl_PL-$name-medium.onnx").isFile)
        // Stopping first makes an in-flight speak() abort synthesis and playback, so it releases
        // the lock promptly.
        stop()
        mutex.withLock {
            engine?.release()
            engine = null
            voiceName = name
        }
    }

    override fun stop() { 
    	// The increment also invalidates a speak() still waiting for the mutex; pause and flush
    	// then drop audio already queued.
    	generation.incrementAndGet()
        playbackActive = false 
        // The track may be released by speak()'s finally block concurrently, so the resulting
        // IllegalStateException is ignored.
        try { track?.pause(); track?.flush() } catch (_: IllegalStateException) {} 
    }

    override suspend fun speak(text: String): Unit = withContext(Dispatchers.IO) {
		// Captured before locking, so a stop() issued while this call waits still cancels it.
		val started = generation.get()
        mutex.withLock {
        	if (started != generation.get()) return@withLock
            if (engine == null) {
                val dir = File(root, "vits-piper-pl_PL-$voiceName-medium")
                check(File(dir, "pl_PL-$voiceName-medium.onnx").isFile) { "Brak polskiego modelu Piper" }
                engine = OfflineTts(config = OfflineTtsConfig(model = OfflineTtsModelConfig(
                    vits = OfflineTtsVitsModelConfig(File(dir, "pl_PL-$voiceName-medium.onnx").path, tokens = File(dir, "tokens.txt").path, dataDir = File(dir, "espeak-ng-data").path),
                    numThreads = threads, debug = false
                )))
            }
            val voice = checkNotNull(engine)
            // The callback returns 0 to abort generation once stop() has run, and 1 to continue.
            val generated = voice.generateWithCallback(text, speed = speechRate) { if (started == generation.get()) 1 else 0 }
            try {
            // A cancellation or stop() during synthesis skips playback; the outer finally still
            // runs.
            currentCoroutineContext().ensureActive(); if (started != generation.get()) return@withLock
            val rate = generated.sampleRate
            val minimum = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
            check(minimum > 0) { "Nieobsługiwany format dźwięku TTS" }
            // One second of float audio, e.g. 22050 Hz gives 88200 bytes; the larger of this and
            // the platform minimum is used.
            val bytesPerSecond = rate * Float.SIZE_BYTES
            val targetBuffer = max(bytesPerSecond, minimum)
            // Rounds up to whole 4-byte floats, e.g. 88201 becomes 88204.
            val alignedBuffer = ((targetBuffer + 3) / 4) * 4
            val audioTrack = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build())
                .setBufferSizeInBytes(alignedBuffer)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            try {
                track = audioTrack
                audioTrack.play()
                var offset = 0
                while (offset < generated.samples.size && started == generation.get()) {
                    currentCoroutineContext().ensureActive()
                    // Chunks of at most 2048 samples let the stop and cancellation checks run
                    // between writes; for mono, offset in samples matches playbackHeadPosition in
                    // frames.
                    val written = audioTrack.write(generated.samples, offset, min(2048, generated.samples.size - offset), AudioTrack.WRITE_BLOCKING)
                    // A result of zero or an error code ends playback with an exception instead of
                    // looping forever.
                    if (written <= 0) throw IllegalStateException("Błąd odtwarzania TTS")
                    offset += written
                    playbackActive = true
                }
                // Wait until the queued samples have actually been played out
                while (started == generation.get() && audioTrack.playbackHeadPosition < offset) delay(20)
            } finally {
            	// Runs on completion, stop, cancellation and failure, so the track is released and
            	// hidden from stop().
            	playbackActive = false
                track = null                              
                try { audioTrack.stop() } catch (_: Exception) {}
                audioTrack.release()               
            }
		   } finally {
		   generated.samples.fill(0f)
           }
        }
    }

	/**
	 * Stopping first makes a running speak() give up the lock; a later speak() would rebuild the
	 * engine.
	 */
	suspend fun close() { stop(); mutex.withLock { engine?.release(); engine = null } }
}
