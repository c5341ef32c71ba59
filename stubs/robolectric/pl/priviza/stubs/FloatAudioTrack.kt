package pl.priviza.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import android.media.AudioTrack

/**
 * Stand-in for the device's audio output: Robolectric's AudioTrack takes only byte writes, while
 * SherpaSynthesizer plays float PCM. Float samples are passed on as their bytes, so playback runs
 * (silently) here. Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(AudioTrack::class)
class FloatAudioTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_float(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInFloats * 4).order(ByteOrder.nativeOrder())
        bytes.asFloatBuffer().put(audioData, offsetInFloats, sizeInFloats)
        return native_write_byte(bytes.array(), 0, sizeInFloats * 4, format, isBlocking) / 4
    }
}
