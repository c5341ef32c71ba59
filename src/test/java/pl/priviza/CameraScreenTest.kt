/*
 * Drives the camera settings screen through Compose on Robolectric, with a network namespace
 * brought up by netns.sh before the class and taken down after it. The test connects to three
 * addresses of different schemes on one host, waiting each time for a frame in view-model state
 * and for the preview text. It then connects to a different host and expects the unavailable text
 * and no frame image.
 */
package pl.priviza

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Wi-Fi cameras connected from the settings panel, against the camera stand-in run as test host 10.213.7.2. */
@RunWith(RobolectricTestRunner::class)
class CameraScreenTest {
    companion object {
        /**
         * check fails class setup, naming the action, when the script exits nonzero; inheritIO
         * sends its output to the test log.
         */
        private fun netns(action: String) = check(ProcessBuilder("bash", "stubs/camera/netns.sh", action).inheritIO().start().waitFor() == 0) { "netns.sh $action" }

        @BeforeClass @JvmStatic fun up() = netns("up")

        @AfterClass @JvmStatic fun down() = netns("down")
    }

    /**
     * Order 0 makes this the outer rule, so it is applied before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val ui get() = rule.activity.vm.ui.value

    private fun connect(address: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(address)
        rule.onNodeWithText("Połącz z kamerą Wi-Fi").performScrollTo().performClick()
    }

    private fun shown(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun wifiCameraShowsFramesAndDeadAddressShowsError() {
        rule.onNodeWithText("Ustawienia").performClick()
        rule.onNodeWithText("Kamery").performScrollTo().performClick()
        for (address in listOf("http://10.213.7.2/snapshot.jpg", "http://10.213.7.2/stream.mjpg", "rtsp://10.213.7.2/stream")) {
            connect(address)
            // The click drops the previous frame at once; a new one comes from this address.
            rule.waitUntil(20_000) { ui.cameraFrame != null }
            shown("Podgląd aktywny")
            rule.onNodeWithContentDescription("Bieżąca klatka kamery").assertExists()
        }
        connect("rtsp://10.213.7.3/stream")
        shown("Kamera niedostępna lub rozłączona")
        rule.onNodeWithContentDescription("Bieżąca klatka kamery").assertDoesNotExist()
    }
}
