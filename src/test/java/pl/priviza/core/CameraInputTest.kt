/*
 * Checks that CameraInput.startWifi delivers a decodable frame from HTTP snapshot, MJPEG and RTSP
 * addresses, and that it reports an error for an unreachable host. A shell script brings a network
 * namespace up once before the class and takes it down after it. Each test starts the camera on a
 * shared IO scope and waits for whichever callback fires first. Frames are compared with the
 * reference JPEG by size, and for RTSP also pixel by pixel.
 */
package pl.priviza.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wi-Fi cameras against the camera stand-in, run as test host 10.213.7.2 in a network namespace. */
@RunWith(RobolectricTestRunner::class)
class CameraInputTest {
    companion object {
        /**
         * Runs the script with inherited output and fails class setup or teardown on a non-zero
         * exit code, so a missing namespace stops the class before any camera call.
         */
        private fun netns(action: String) = check(ProcessBuilder("bash", "stubs/camera/netns.sh", action).inheritIO().start().waitFor() == 0) { "netns.sh $action" }

        @BeforeClass @JvmStatic fun up() = netns("up")

        @AfterClass @JvmStatic fun down() = netns("down")
    }

    private val camera = CameraInput(ApplicationProvider.getApplicationContext())
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; the whole scope
     * is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val expected: Bitmap = BitmapFactory.decodeFile("stubs/camera/frame.jpg")

    /**
     * Stops the camera and cancels its scope after every test, so each test begins from its own
     * startWifi call.
     */
    @After fun stop() { camera.stop(); scope.cancel() }

    /** The first frame the camera delivers, or "error" when the error callback comes first. */
    private fun first(address: String): Any {
        // Either callback completes the same future, so only the first outcome is kept; a later
        // complete call returns false and changes nothing.
        val result = CompletableFuture<Any>()
        camera.startWifi(address, scope, { result.complete(it) }, { result.complete("error") })
        // get throws a TimeoutException after 20 seconds, which fails the test when neither
        // callback fires.
        return result.get(20, TimeUnit.SECONDS)
    }

    private fun assertFrame(frame: Any) {
        // Only width and height are compared, as a two-element list, so a frame passes even if its
        // pixels differ.
        assertEquals(listOf(expected.width, expected.height), (frame as Bitmap).let { listOf(it.width, it.height) })
    }

    @Test fun httpSnapshotShowsFrame() = assertFrame(first("http://10.213.7.2/snapshot.jpg"))

    @Test fun mjpegStreamShowsFrame() = assertFrame(first("http://10.213.7.2/stream.mjpg"))

    @Test fun rtspStreamShowsReassembledFrame() {
        val frame = first("rtsp://10.213.7.2/stream") as Bitmap
        assertFrame(frame)
        // The JPEG rebuilt from RTP/JPEG decodes to the very pixels of the file the camera sends.
        val pixels = { bitmap: Bitmap -> IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) } }
        assertArrayEquals(pixels(expected), pixels(frame))
    }

    /**
     * The host differs from the one the other tests use, and the error callback must fire within
     * the 20 second wait.
     */
    @Test fun deadAddressReportsError() = assertEquals("error", first("rtsp://10.213.7.3/stream"))
}
