/*
 * Speaking styles, each with a Polish display label and a Polish instruction describing how
 * replies should sound.
 */
package pl.priviza.core

enum class ConversationStyle(val label: String, val instruction: String) {
    FRIENDLY("Przyjacielska", "Mów życzliwie i zwyczajnie, bez nadmiernej poufałości."),
    /**
     * Allows humor only when it fits and asks that a negative rating of a joke be respected.
     */
    WITTY("Dowcipna", "Używaj lekkiego humoru tylko gdy pasuje do sytuacji. Respektuj negatywną ocenę żartu."),
    CALM("Spokojna", "Mów spokojnie i łagodnie, bez pośpiechu i dramatyzowania."),
    FACTUAL("Rzeczowa", "Mów konkretnie. Oddzielaj fakty od niepewności i przyznawaj, gdy czegoś nie wiesz."),
    ENERGETIC("Energiczna", "Mów z pogodną energią, bez nakłaniania do dalszej rozmowy."),
}
