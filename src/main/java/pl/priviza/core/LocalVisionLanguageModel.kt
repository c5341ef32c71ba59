package pl.priviza.core

import kotlinx.coroutines.flow.Flow

/** Lokalny model wizyjno-językowy opisujący obraz. */
interface LocalVisionLanguageModel {
    fun describe(image: RgbImage, question: String): Flow<String>
    /**
     * Text arrives as a Flow, and cancel needs no coroutine to call.
     */
    fun cancel()
}
