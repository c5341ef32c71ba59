/*
 * Builds a Polish snapshot of the device's surroundings from the local clock, the sticky battery
 * broadcast and caller-supplied flags. observe reads the hour once and reuses it for the time of
 * day, the acoustic line and the nudge, so all three describe the same moment. formatSpeech turns
 * the finished observation into one spoken sentence, and the two calls share no state.
 */
package pl.priviza.core

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import java.util.Calendar

/**
 * Zbiera stan otoczenia: porę dnia, stan baterii, aktywność głosową i obecność użytkownika,
 * opisując je pełnymi zdaniami.
 */
object EnvironmentObserver {

    fun observe(
        context: Context?,
        lastVadSpokeRecently: Boolean = false,
        isPersonPresent: Boolean = false,
        tasksTodayCount: Int = 0
    ): EnvironmentObservation {
        // Godzina lokalna
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The hour buckets cover 0–23 with no gaps: 5–9, 10–13, 14–17 and 18–21, with 22–4 falling
        // to night.
        val timeOfDay = when (hour) {
            in 5..9 -> "Świeży poranek"
            in 10..13 -> "Przedpołudnie"
            in 14..17 -> "Popołudnie"
            in 18..21 -> "Spokojny wieczór"
            else -> "Cisza nocna"
        }

        // These defaults of 85% and not charging stay in place when context is null, the broadcast
        // is missing or reading it throws.
        var batteryLevel = 85
        var isCharging = false

        if (context != null) {
            try {
                val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                // A null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
                // registering anything, so nothing needs unregistering.
                val batteryStatus: Intent? = context.registerReceiver(null, ifilter)

                val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
                
                // The level is converted to a percentage only when both extras are present. For
                // example, level 37 and scale 50 give 3700 / 50.0 = 74.
                if (level >= 0 && scale > 0) {
                    batteryLevel = (level * 100 / scale.toFloat()).toInt()
                }

                val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                // A full battery that is still plugged in counts as charging.
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                             status == BatteryManager.BATTERY_STATUS_FULL
            } catch (_: Exception) {
                // Fallback w razie awarii dostępu do BroadcastReceivera
            }
        }

        // Stan zasilania i temperatury
        val thermalState = if (batteryLevel > 95 && isCharging) {
            "Pełne zasilanie, temperatura stabilna"
        } else {
            "Temperatura urządzenia w optymalnej normie"
        }

        // Poziom dźwięku
        val acousticDesc = when {
            lastVadSpokeRecently -> "Aktywność głosowa w pobliżu"
            // Recent voice activity wins over the clock. Hours 5 and 6 also count as deep silence,
            // even though the time of day already says morning.
            hour in 22..23 || hour in 0..6 -> "Głęboka cisza otoczenia"
            else -> "Spokojne tło akustyczne"
        }

        // Obecność użytkownika
        val presenceDesc = if (isPersonPresent) {
            "Użytkownik przy urządzeniu"
        } else {
            "Brak bezpośredniej detekcji osoby"
        }

        // Na podstawie czasu dnia, obciążenia zadaniami oraz stanu baterii, generujemy spostrzeżenie
        val proactiveNudge = when {
            // Branches are tried in order and the first match wins. At 22:00 with 3 open tasks and
            // 10% battery unplugged, the late-tasks line wins. Every hour from 21 to 23 stops at
            // one of the first two branches, so the battery and presence lines never appear then.
            hour in 21..23 && tasksTodayCount > 0 -> "Jest już późno, a na dzisiejszej liście masz jeszcze $tasksTodayCount niezamknięte sprawy."
            hour in 21..23 -> "Wieczorny spokój — wszystkie dzisiejsze zadania zostały zrealizowane."
            hour in 6..9 && tasksTodayCount > 0 -> "Nowy dzień! Masz dziś do wykonania $tasksTodayCount zadania."
            batteryLevel < 20 && !isCharging -> "Bateria telefonu wynosi tylko $batteryLevel% — warto pomyśleć o podłączeniu ładowarki."
            isPersonPresent -> "Wykryto Twoją obecność przed urządzeniem w trybie czuwania."
            else -> "Otoczenie jest spokojne, warunki do pracy lub rozmowy optymalne."
        }

        return EnvironmentObservation(
            timeOfDay,
            batteryLevel,
            isCharging,
            thermalState,
            acousticDesc,
            presenceDesc,
            proactiveNudge
        )
    }

    /**
     * Formatuje obserwację jako tekst do wypowiedzenia.
     */
    fun formatSpeech(obs: EnvironmentObservation): String {
        // Only timeOfDayDescription, batteryPercent, isCharging, acousticLevel and interestingFact
        // are read here.
        val charging = if (obs.isCharging) "podłączona do ładowarki" else "na baterii"
        return "Stan otoczenia: ${obs.timeOfDayDescription}. " +
               "Telefon ma ${obs.batteryPercent}% baterii ($charging). " +
               "Akustyka: ${obs.acousticLevel}. " +
               "Spostrzeżenie: ${obs.interestingFact}"
    }
}
