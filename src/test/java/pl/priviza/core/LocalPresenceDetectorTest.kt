/*
 * Drives LocalPresenceDetector with a TFLite model file and synthetic 320 by 320 bitmaps. Its
 * evidence and failure callbacks fill blocking queues that the test thread polls. The clock lambda
 * reads a volatile counter that the test advances before each analysis, which keeps the detector's
 * timing deterministic. One test walks a black frame, an empty checkerboard and a repeated shape
 * through UNKNOWN, NO_DETECTION, POSSIBLE and LIKELY; the other shows that a missing model reports
 * one failure and no evidence.
 */
package pl.priviza.core

import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalPresenceDetectorTest {
    private val model = File("stubs/models/efficientdet-lite0.tflite")
    private val evidence = LinkedBlockingQueue<PresenceEvidence>()
    private val failures = LinkedBlockingQueue<String>()
    /**
     * Volatile because the detector reads it through the clock lambda, possibly on another thread,
     * while the test thread writes it.
     */
    @Volatile private var time = 10_000L

    private fun frame(background: Int, person: Boolean = false): Bitmap {
        // A checkerboard of 32-pixel squares that alternate between the given background and dark
        // grey, with an optional solid rectangle spanning x 120 to 200 and y 60 to 300.
        val pixels = IntArray(320 * 320) { index ->
            val x = index % 320; val y = index / 320
            when {
                // The rectangle is centred horizontally in the 320-pixel frame, at x 160.
                person && x in 120..200 && y in 60..300 -> 0xFFD29C82.toInt()
                (x / 32 + y / 32) % 2 == 0 -> background
                else -> 0xFF444444.toInt()
            }
        }
        return Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 320, 0, 0, 320, 320) }
    }

    /** A frame submitted while the previous one is still being finished is dropped, so it is offered again until evidence comes. */
    private fun analyse(detector: LocalPresenceDetector, image: Bitmap): PresenceEvidence? {
        // Each analysis moves the clock 2_000 ms forward before the first submit.
        time += 2_000
        // Up to 40 tries of 250 ms each, about ten seconds in all, before giving up with null.
        repeat(40) {
            detector.submit(image)
            evidence.poll(250, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    @Test
    fun coveredLensIsUnknownAndPersonBecomesLikely() {
        val detector = LocalPresenceDetector(model, { evidence.put(it) }, { failures.put(it) }) { time }
        detector.start()
        try {
            val black = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF000000.toInt()) }
            // A uniformly black frame yields UNKNOWN rather than NO_DETECTION.
            assertEquals(PresenceState.UNKNOWN, analyse(detector, black)?.state)
            assertEquals(PresenceState.NO_DETECTION, analyse(detector, frame(0xFFCCCCCC.toInt()))?.state)
            val person = frame(0xFF888888.toInt(), person = true)
            // Three analyses of the same frame run 2_000 ms apart on the clock; the first gives
            // POSSIBLE and the third LIKELY, so repeated detections raise the state.
            val states = (1..3).map { analyse(detector, person) }
            assertEquals(PresenceState.POSSIBLE, states[0]?.state)
            assertEquals(PresenceState.LIKELY, states[2]?.state)
            assertEquals("środek kadru", states[2]?.position)
            // After stop no frame is analysed and no callback arrives.
            detector.stop()
            evidence.clear()
            // Moving the clock 5_000 ms forward rules out timing as the cause of a dropped frame,
            // so only stop explains the silence.
            time += 5_000
            detector.submit(person)
            assertNull(evidence.poll(1, TimeUnit.SECONDS))
            assertTrue(failures.isEmpty())
        } finally {
            // close runs even when an assertion fails, so the detector does not outlive the test.
            detector.close()
        }
    }

    @Test
    fun missingModelIsReportedOnceAndStops() {
        val detector = LocalPresenceDetector(File("missing.tflite"), { evidence.put(it) }, { failures.put(it) }) { time }
        detector.start()
        try {
            detector.submit(frame(0xFFCCCCCC.toInt()))
            // For the missing file, the failure callback receives the string IOException.
            assertEquals("IOException", failures.poll(10, TimeUnit.SECONDS))
            time += 5_000
            detector.submit(frame(0xFFCCCCCC.toInt()))
            // No second failure arrives, even with the clock moved 5_000 ms forward.
            assertNull(failures.poll(1, TimeUnit.SECONDS))
            assertTrue(evidence.isEmpty())
        } finally {
            detector.close()
        }
    }
}
