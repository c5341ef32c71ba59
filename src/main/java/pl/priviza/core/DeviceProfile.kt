/*
 * Profiles that plan maps to base settings; label is display text.
 */
package pl.priviza.core

enum class DeviceProfile(val label: String) {
    AUTO("Automatyczny"),
    POCO("POCO F2 Pro — profil roboczy"),
    TAB_S9("Galaxy Tab S9 — profil roboczy"),
    ECONOMY("Oszczędny")
}
