/*
 * Abstraction through which callers obtain a declared mood as plain text.
 */
package pl.priviza.core

interface MoodContextProvider { fun declaredMood(): String }
