/*
 * Declarable moods, each carrying a lowercase Polish label.
 */
package pl.priviza.core

enum class DeclaredMood(val label: String) {
    SAD("smutek"), HAPPY("radość"), STRESSED("stres"), CALM("spokój"), TIRED("zmęczenie")
}
