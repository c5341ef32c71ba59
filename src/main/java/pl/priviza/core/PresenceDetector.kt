/*
 * Contract for a component that is started, stopped and handed Bitmap frames through submit.
 */
package pl.priviza.core

import android.graphics.Bitmap

interface PresenceDetector {
    fun start()
    fun stop()
    fun submit(frame: Bitmap)
}
