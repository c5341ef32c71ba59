/*
 * Possible phases of a voice conversation, including a separate paused state.
 */
package pl.priviza.core

enum class ConversationState {
    IDLE, LISTENING, TRANSCRIBING, THINKING, SPEAKING, PAUSED
}
