/*
 * Contract for speaking text in a suspending call and stopping it without suspending.
 */
package pl.priviza.core

interface SpeechSynthesizer { suspend fun speak(text: String); fun stop() }
