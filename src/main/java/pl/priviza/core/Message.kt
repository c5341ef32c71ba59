package pl.priviza.core

/**
 * One turn of the conversation history; role is "user" or "assistant" as LlamaChatFormat writes it.
 */
data class Message(val role: String, val text: String)
