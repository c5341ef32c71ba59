/*
 * Enumerates the four engagement kinds: joke, quiz, riddle and conversation topic.
 */
package pl.priviza.core

enum class EngagementKind { JOKE, QUIZ, RIDDLE, TOPIC }
