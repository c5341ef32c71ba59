package pl.priviza

import android.os.SystemClock
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** Not part of the suite (the name does not end in Test): runs a command-line program that needs
 *  Android classes (Bitmap) inside Robolectric's sandbox, e.g.
 *  mvn -q test -Dtest=RunMain -Dmain=pl.priviza.NativePresenceSmoke -Dargs="stubs/models/efficientdet-lite0.tflite stubs/person.png" */
@RunWith(RobolectricTestRunner::class)
class RunMain {
    @Test
    fun run() {
        // The sandbox's SystemClock stands still unless moved: let it follow real time while main runs.
        val clock = Thread {
            val started = System.nanoTime() - SystemClock.uptimeMillis() * 1_000_000
            while (true) {
                try { Thread.sleep(10) } catch (_: InterruptedException) { break }
                val behind = (System.nanoTime() - started) / 1_000_000 - SystemClock.uptimeMillis()
                if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind))
            }
        }.apply { isDaemon = true; start() }
        val args = System.getProperty("args").orEmpty().split(' ').filter { it.isNotEmpty() }.toTypedArray()
        try {
            Class.forName(System.getProperty("main")).getMethod("main", Array<String>::class.java).invoke(null, args)
        } catch (failure: InvocationTargetException) {
            throw failure.targetException
        } finally {
            clock.interrupt()
        }
    }
}
