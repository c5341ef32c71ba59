/*
 * Turns a stream of per-frame detection scores and optional normalized box geometry into
 * PresenceEvidence with a presence state, a coarse horizontal position, a posture label and an
 * activity label. Calls share state: a streak of high-score frames, the last timestamp, and the
 * previous box centre and area used to judge motion. A timestamp that goes backwards or leaves too
 * long a gap clears that history. The companion's fresh lets evidence through only while it is
 * recent enough.
 */
package pl.priviza.core

class PresenceTracker {
    private var consecutive = 0
    private var lastTimestamp = -1L
    private var cadence = 2_000L
    private var prevCenterX = -1f
    private var prevCenterY = -1f
    private var prevArea = -1f

    /**
     * Clamps to 500..20000 ms. History is reset only when the clamped value actually changes,
     * because the allowed gap between observations depends on cadence.
     */
    fun setCadence(interval: Long) {
        val clamped = interval.coerceIn(500L, 20_000L)
        if (clamped != cadence) {
            cadence = clamped
            reset()
        }
    }

    fun reset() { consecutive = 0; lastTimestamp = -1; prevCenterX = -1f; prevCenterY = -1f; prevArea = -1f }

    fun observe(score: Float, centerX: Float?, usable: Boolean, now: Long, processingMs: Long,
                centerY: Float? = null, boxWidth: Float? = null, boxHeight: Float? = null): PresenceEvidence {
        if (!usable || !score.isFinite() || now < 0) { reset(); return PresenceEvidence() }
        // The allowed gap is max(5000, cadence + 1000). With cadence 2000 it is 5000 ms, and with
        // 8000 it is 9000 ms. A gap past that, or a non-increasing timestamp, clears the streak
        // and motion history, while lastTimestamp is still updated just below.
        if (lastTimestamp >= 0 && (now <= lastTimestamp || now - lastTimestamp > maxOf(5_000L, cadence + 1_000L))) {
            consecutive = 0; prevCenterX = -1f; prevCenterY = -1f; prevArea = -1f
        }
        // This is read after any gap clearing, so the first high-score frame after a gap also
        // counts as an entry into the frame.
        val firstDetection = consecutive == 0
        lastTimestamp = now
        // The streak saturates at 3, and any score below 0.65 drops it to 0. Three high frames in
        // a row give LIKELY, while one or two give POSSIBLE.
        consecutive = if (score >= .65f) minOf(3, consecutive + 1) else 0
        val state = when { consecutive >= 3 -> PresenceState.LIKELY; score >= .65f -> PresenceState.POSSIBLE; else -> PresenceState.NO_DETECTION }
        // Boundaries are 0.33 and 0.67. A centre of 0.2 gives the left label, 0.5 the middle label
        // and 0.8 the right label.
        val position = if (centerX == null || !centerX.isFinite() || state == PresenceState.NO_DETECTION) "nieznana" else when {
            centerX < .33f -> "lewa część kadru"; centerX > .67f -> "prawa część kadru"; else -> "środek kadru" }
        // Posture from bbox proportions and area fraction
        var posture = "nieznana"
        if (state != PresenceState.NO_DETECTION && boxWidth != null && boxHeight != null
            && !(boxWidth <= 0f) && !(boxHeight <= 0f)) {
            // An area of 0.4×0.9 = 0.36 gives the close label whatever the aspect. A box of
            // 0.2×0.5 has area 0.10 and aspect 2.5, so it gives the standing label.
            val area = (boxWidth * boxHeight).coerceIn(0f, 1f)
            val aspect = boxHeight / boxWidth
            posture = when {
                area >= .35f -> "sylwetka zbliżona"
                area <= .05f -> "sylwetka oddalona"
                aspect >= 1.85f -> "sylwetka prawdopodobnie stojąca"
                aspect in 1.05f..1.84f -> "sylwetka prawdopodobnie siedząca"
                else -> "sylwetka pochylona / częściowa"
            }
        }
        // Activity from motion delta
        var activity: String? = null
        // Order of checks: no detection, then the first high-score frame, then motion when both
        // current and previous centres exist, else a neutral label.
        if (state == PresenceState.NO_DETECTION) { activity = "brak wiarygodnego ruchu" }
        else if (firstDetection && score >= .65f) { activity = "wejście w kadr" }
        else if (centerX != null && centerY != null && prevCenterX >= 0 && prevCenterY >= 0) {
            // Area change is tested before distance, so a jump from 0.10 to 0.25 (delta 0.15)
            // reads as approaching even if the centre also moved.
            val dx = centerX - prevCenterX; val dy = centerY - prevCenterY
            val dist = kotlin.math.sqrt(dx * dx + dy * dy)
            // A missing box gives -1, which makes dArea 0 so only distance decides.
            val curArea = if (boxWidth != null && boxHeight != null) boxWidth * boxHeight else -1f
            val dArea = if (curArea >= 0 && prevArea >= 0) curArea - prevArea else 0f
            activity = when {
                dArea > .10f -> "zbliżanie się do kamery"
                dArea < -.10f -> "oddalanie się od kamery"
                dist > .12f -> "wyraźny ruch w kadrze"
                dist > .04f -> "drobny ruch / zmiana pozycji"
                else -> "pozycja stabilna"
            }
        } else { activity = "pozycja obserwowana" }
        // History advances only on high-score frames that have both centres. Without a box, the
        // previous area stays from an earlier frame.
        if (score >= .65f && centerX != null && centerY != null) {
            prevCenterX = centerX; prevCenterY = centerY
            if (boxWidth != null && boxHeight != null) prevArea = boxWidth * boxHeight
        }
        // The same gap limit used above becomes the evidence's freshness window.
        return PresenceEvidence(state, score.coerceIn(0f, 1f), position, now, processingMs.coerceAtLeast(0),
            maxOf(5_000L, cadence + 1_000L), posture, activity)
    }

    companion object {
        /**
         * Evidence with observedAt 0, or stamped after now, is never fresh. Age is checked against
         * freshnessMs clamped to 5000..30000.
         */
        fun fresh(evidence: PresenceEvidence, now: Long) =
            if (evidence.observedAt > 0 && now >= evidence.observedAt && now - evidence.observedAt <= evidence.freshnessMs.coerceIn(5_000L, 30_000L)) evidence
            else PresenceEvidence()
    }
}
