package pl.priviza.core

object ImageRequestRules {
    private const val IMAGE_MODEL = "Qwen3.5 2B"
    /**
     * A frame older than this is not described; the slowest plan refreshes the preview every 2 s.
     */
    private const val FRAME_FRESH_MS = 5_000L

    /**
     * The normalised text must start with one of these phrases, so "co widzisz na stole" is a
     * request too.
     */
    fun isRequest(text: String): Boolean {
        val value = normalizeEngagement(text)
        return listOf("opisz obraz", "opisz kadr", "opisz co widzisz", "co widzisz", "co widać", "co jest na obrazie", "co jest w kadrze", "co jest na kamerze")
            .any { value == it || value.startsWith("$it ") }
    }

    /**
     * The whole prompt of an image request in the Qwen3.5 chat format, with the projector's media
     * marker before the question. Angle brackets in the question become spaces so it cannot close
     * the user turn.
     */
    fun prompt(question: String): String {
        val safe = question.trim().take(300).replace('<', ' ').replace('>', ' ')
        return "<|im_start|>system\nJesteś AI Companion, sztuczną inteligencją. Opisz po polsku tylko to, co widać na tej jednej klatce z kamery, najwyżej trzema zdaniami, bez list i Markdown. " +
            "Nie rozpoznawaj tożsamości osób, nie oceniaj emocji, zdrowia, wieku ani wyglądu. Jeśli obraz jest niewyraźny lub zasłonięty, powiedz to.<|im_end|>\n" +
            "<|im_start|>user\n<__media__>\n$safe<|im_end|>\n<|im_start|>assistant\n<think>\n\n</think>\n\n"
    }

    /**
     * A frame is described only from the image model, while the camera runs and its last frame is
     * at most 5 s old, outside a pause and not during a model switch.
     */
    fun permits(
        cameraActive: Boolean,
        lastFrameStartedAt: Long,
        nowMillis: Long,
        firstResponsePaused: Boolean,
        switchingModel: Boolean,
        modelSize: String,
    ): Boolean = cameraActive && lastFrameStartedAt > 0 && nowMillis >= lastFrameStartedAt &&
        nowMillis - lastFrameStartedAt <= FRAME_FRESH_MS && !firstResponsePaused && !switchingModel &&
        modelSize == IMAGE_MODEL
}
