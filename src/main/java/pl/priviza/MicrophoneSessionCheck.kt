package pl.priviza

import android.os.SystemClock
import pl.priviza.core.ConversationState

// Speech heard in the current microphone session interrupts a reply that is being prepared or spoken.
internal fun CompanionViewModel.checkMicrophoneSession(session: Int) {
    // Callbacks from a stale session change nothing.
    if (session == microphoneSession) {
        lastSpeechAt = SystemClock.elapsedRealtime()
        declareAvailable(false)
    }
    // Interrupt needs the microphone enabled and state THINKING or SPEAKING.
    if (session == microphoneSession && mutable.value.microphone && mutable.value.state in listOf(ConversationState.THINKING, ConversationState.SPEAKING)) interrupt()
}
