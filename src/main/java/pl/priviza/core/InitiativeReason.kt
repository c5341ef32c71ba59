package pl.priviza.core

/**
 * What InitiativeRules decided. Journal entries and backups store the name, so renaming a constant
 * makes older entries fail validation.
 */
enum class InitiativeReason(val label: String) {
    ALLOWED("Propozycja rozmowy dozwolona"),
    NO_CONSENT("Inicjatywy wyłączone"),
    PAUSED("Inicjatywy wstrzymane po odmowie lub pauzie"),
    UNAVAILABLE("Brak zadeklarowanej dostępności"),
    NOT_VISIBLE("Ekran rozmowy nie jest widoczny"),
    BUSY("Trwa inna czynność"),
    LEVEL_OFF("Poziom inicjatywy ustawiony na zero"),
    QUIET_HOURS("Godziny ciszy"),
    DAILY_LIMIT("Dzienny limit propozycji wykorzystany"),
    TOO_SOON("Za wcześnie od poprzedniej propozycji"),
}
