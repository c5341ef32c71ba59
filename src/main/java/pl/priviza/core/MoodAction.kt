/*
 * The three commands that MoodCommands.action can return for recognized phrases.
 */
package pl.priviza.core

enum class MoodAction { ENABLE, DISABLE, CLEAR }
