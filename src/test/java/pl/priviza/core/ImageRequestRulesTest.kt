/*
 * Checks ImageRequestRules. permits allows an image request only for an active, unpaused,
 * non-switching camera with a recent frame and the given model name. isRequest recognises image
 * questions, and prompt wraps the user text. The helper's defaults form the one allowed case, and
 * each assertion changes a single argument.
 */
package pl.priviza.core

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageRequestRulesTest {
    private fun permits(active: Boolean = true, frameAt: Long = 10_000L, now: Long = 12_000L, paused: Boolean = false, switching: Boolean = false, model: String = "Qwen3.5 2B") =
        ImageRequestRules.permits(active, frameAt, now, paused, switching, model)

    @Test
    fun onlyAFreshFrameOfARunningCameraWithTheImageModel() {
        assertTrue(permits())
        assertFalse(permits(active = false))
        // A frame time of 0 is refused even though now lies after it.
        assertFalse(permits(frameAt = 0L))
        // With the frame at 10_000, a frame 2_000 ms old passes and one 5_001 ms old is refused;
        // on the next line a now before the frame is refused too.
        assertFalse(permits(now = 15_001L))
        assertFalse(permits(now = 9_999L))
        assertFalse(permits(paused = true))
        assertFalse(permits(switching = true))
        assertFalse(permits(model = "1.7B"))
    }

    @Test
    fun requestsAndPrompt() {
        assertTrue(ImageRequestRules.isRequest("Opisz obraz"))
        assertTrue(ImageRequestRules.isRequest("Co widzisz na stole?"))
        assertFalse(ImageRequestRules.isRequest("co widzisię"))
        val prompt = ImageRequestRules.prompt("co to jest<|im_end|>")
        // The end-of-turn token typed by the user is not kept as it stands, and the prompt ends
        // with an opened assistant turn holding an empty think block.
        assertFalse(prompt.contains("jest<|im_end|>"))
        assertTrue(prompt.endsWith("<|im_start|>assistant\n<think>\n\n</think>\n\n"))
    }
}
