/*
 * Smoke-tests a local model's image description from the command line, taking a model file and an
 * image path. Each describe call gets a fresh BitmapRgb copy of one decoded bitmap, and the test
 * checks that the copy's pixels end up all zero after a full run, after the flow is cut short, and
 * after the collecting job is cancelled. A final text generation checks that the same model still
 * answers after those cancellations. Everything runs under one 180-second timeout, and the bitmap
 * and model are released even on failure.
 */
package pl.priviza

import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import pl.priviza.core.BitmapRgb
import pl.priviza.core.LlamaModel
import pl.priviza.core.Message

object NativeImageSmoke {
    @JvmStatic fun main(args: Array<String>) = runBlocking {
        // args[0] is the model file and args[1] is the image; any other count fails immediately.
        require(args.size == 2)
        println("SYNTHETIC_IMAGE_MAIN_STARTED")
        val model = LlamaModel(File(args[0]))
        val bmp = requireNotNull(BitmapFactory.decodeFile(args[1]))
        try {
            withTimeout(180_000) {
                val first = BitmapRgb.copy(bmp)
                val t0 = System.nanoTime()
                var firstTokenMs = 0L
                val out = model.describe(first, "Opisz krótko widoczne elementy.").onEach {
                    // Zero marks "no token yet", so only the first emission sets the time.
                    if (firstTokenMs == 0L) firstTokenMs = (System.nanoTime() - t0) / 1_000_000
                }.toList().joinToString("")
                check(out.isNotBlank() && !out.contains('\uFFFD'))
                // The describe call is expected to wipe the copy it was given, while bmp stays
                // intact for the later copies.
                check(first.pixels.all { it == 0.toByte() })
                println("REAL_IMAGE_EXECUTION PASS ttft_ms=$firstTokenMs total_ms=${(System.nanoTime()-t0)/1_000_000} output=$out")
                val canceled = BitmapRgb.copy(bmp)
                // take(2) stops collecting after two tokens, so the buffer may be cleared only
                // after this returns.
                val interruptedOut = model.describe(canceled, "Opisz obraz.").take(2).toList().joinToString("")
                check(interruptedOut.isNotBlank())
                val cancelWait = System.nanoTime()
                // wait up to 5 s for the engine to zero the image buffer
                while (canceled.pixels.any { it != 0.toByte() } && System.nanoTime() - cancelWait < 5_000_000_000L) {
                    delay(25)
                }
                check(canceled.pixels.all { it == 0.toByte() })
                println("REAL_IMAGE_CANCEL_BUFFER_CLEAR PASS")
                val early = BitmapRgb.copy(bmp)
                // The five-second delay lets this run get under way before the job is cancelled
                // from outside.
                val job = launch(Dispatchers.Default) { model.describe(early, "Opisz obraz.").collect {} }
                delay(5000)
                val t1 = System.nanoTime()
                job.cancelAndJoin()
                // Elapsed time is counted from t1, so it includes the time spent in cancelAndJoin.
                while (early.pixels.any { it != 0.toByte() } && System.nanoTime() - t1 < 5_000_000_000L) {
                    delay(25)
                }
                check(early.pixels.all { it == 0.toByte() })
                println("EARLY_IMAGE_CANCEL_BUFFER_CLEAR PASS elapsed_ms=${(System.nanoTime()-t1)/1_000_000}")
                // Succeeds only if the model still generates text after both cancelled image runs.
                val text = model.generate(listOf(Message("user", "Przedstaw się jednym zdaniem.")), "Jesteś AI Companion. Odpowiedz krótko po polsku.").toList().joinToString("")
                check(text.isNotBlank()); println("REAL_TEXT_AFTER_IMAGE_CANCEL PASS output=$text")
            }
        } finally { bmp.recycle(); model.close() }
        println("REAL_IMAGE_ENGINE_FREE PASS")
    }
}
