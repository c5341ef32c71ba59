/*
 * Drives a local presence detector with one real image and two generated frames and checks the
 * state it reports for each. Detector callbacks fill two blocking queues, which awaitEvidence
 * drains while resubmitting a frame. The run expects LIKELY by the third person frame, UNKNOWN for
 * black, NO_DETECTION for a checkerboard, and no callback after stop; a failed check throws, and
 * the finally block closes the detector and recycles the bitmaps.
 */
package pl.priviza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import pl.priviza.core.LocalPresenceDetector
import pl.priviza.core.PresenceEvidence
import pl.priviza.core.PresenceState

object NativePresenceSmoke {
    @JvmStatic fun main(args: Array<String>) {
        println("SYNTHETIC_FIXTURE_MAIN_STARTED")
        require(args.size == 2)
        val states = LinkedBlockingQueue<PresenceEvidence>()
        val failures = LinkedBlockingQueue<String>()
        val engine = LocalPresenceDetector(File(args[0]), { states.put(it) }, { failures.put(it) })
        println("ADAPTER_CREATED")
        val original = requireNotNull(BitmapFactory.decodeFile(args[1]))
        val person = Bitmap.createScaledBitmap(original, 640, 640, true)
        // createScaledBitmap may hand back the source itself when no scaling is needed.
        if (person !== original) original.recycle()
        val black = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF000000.toInt()) }
        // Checkerboard of 32-pixel squares: row block index/640/32 plus column block
        // (index%640)/32; even sums are light, so pixel 0 is light and pixel 32 is dark.
        val empty = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888).also { image ->
            val pixels = IntArray(640 * 640) { index ->
                if (((index / 640 / 32) + ((index % 640) / 32)) % 2 == 0) 0xFFCCCCCC.toInt() else 0xFF444444.toInt()
            }
            image.setPixels(pixels, 0, 640, 0, 0, 640, 640)
        }
        try {
            println("SYNTHETIC_BITMAPS_READY")
            engine.start()
            repeat(3) { turn ->
                val result = awaitEvidence(failures, engine, states, person)
                println("SYNTHETIC_PERSON turn=${turn + 1} state=${result.state} score=${result.score} processingMs=${result.processingMs}")
                // Only the third turn is checked, so the first two may report any state.
                if (turn == 2) check(result.state == PresenceState.LIKELY)
            }
            val coveredResult = awaitEvidence(failures, engine, states, black)
            check(coveredResult.state == PresenceState.UNKNOWN)
            println("SYNTHETIC_COVERED UNKNOWN PASS")
            val noDetectionResult = awaitEvidence(failures, engine, states, empty)
            check(noDetectionResult.state == PresenceState.NO_DETECTION)
            println("SYNTHETIC_EMPTY NO_DETECTION PASS processingMs=${noDetectionResult.processingMs}")
            // Clearing after stop drops queued evidence, so only a callback for this later submit
            // can fail the 2500 ms check.
            engine.stop(); states.clear(); engine.submit(person)
            check(states.poll(2500, TimeUnit.MILLISECONDS) == null)
            println("STOP_NO_CALLBACK PASS; CAMERA_UI_GATE NOT_TESTED")
        } finally { engine.close(); person.recycle(); black.recycle(); empty.recycle() }
    }

    private fun awaitEvidence(
        failures: LinkedBlockingQueue<String>,
        engine: LocalPresenceDetector,
        states: LinkedBlockingQueue<PresenceEvidence>,
        frame: Bitmap
    ): PresenceEvidence {
        // Each pass resubmits the frame and waits up to 250 ms, so 20 s allows about 80
        // submissions, with failures checked before each.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (System.nanoTime() < deadline) {
            if (!failures.isEmpty()) {
                println("ENGINE_ERROR_TYPE=${failures.take()}")
                error("REAL_MODEL_INIT_OR_INFERENCE_FAILED")
            }
            engine.submit(frame)
            val result = states.poll(250, TimeUnit.MILLISECONDS)
            if (result != null) return result
        }
        error("REAL_MODEL_RESULT_TIMEOUT")
    }
}
