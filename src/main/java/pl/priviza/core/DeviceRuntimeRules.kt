/*
 * Turns a profile and current resource readings into a DevicePlan. It picks a base plan for the
 * profile, then applies throttling steps in a fixed order. Each step copies the plan and appends a
 * note to the label. Later steps only add restrictions, except the memory step, which replaces the
 * label entirely.
 */
package pl.priviza.core

object DeviceRuntimeRules {
    /**
     * Same 0..6 scale that DeviceResourceReader keeps; null or any other value reads as
     * unavailable.
     */
    fun thermalLabel(value: Int?): String = when (value) {
        0 -> "brak ograniczenia zgłoszonego przez system"
        1 -> "łagodny"
        2 -> "umiarkowany"
        3 -> "poważny"
        4 -> "krytyczny"
        5 -> "alarmowy"
        6 -> "stan wyłączenia"
        else -> "niedostępny"
    }

    fun plan(profile: DeviceProfile, state: ResourceState, model: String): DevicePlan {
        // AUTO becomes POCO only on this exact model string; every other model keeps the AUTO
        // default base.
        val effectiveProfile = if (profile == DeviceProfile.AUTO && model == "POCO F2 Pro") DeviceProfile.POCO else profile
        val base = when (effectiveProfile) {
            DeviceProfile.POCO -> DevicePlan("Profil POCO", 500, 2_000, 4, ttsThreads = 2, sttThreads = 3, vadThreshold = 0.50f)
            DeviceProfile.TAB_S9 -> DevicePlan("Profil Tab S9 (wymaga pomiarów)", 500, 1_500, 4, ttsThreads = 2, sttThreads = 4, vadThreshold = 0.50f)
            DeviceProfile.ECONOMY -> DevicePlan("Profil oszczędny", 2_000, 8_000, 2, ttsThreads = 1, sttThreads = 2, vadThreshold = 0.55f)
            DeviceProfile.AUTO -> DevicePlan("Profil domyślny", 1_000, 3_000, 3, ttsThreads = 2, sttThreads = 2, vadThreshold = 0.50f)
        }
        val thermal = state.thermal ?: -1
        // An unknown charging state counts as not charging, while an unknown percentage never
        // counts as low.
        val batteryLow = state.charging != true && (state.batteryPercent?.let { it <= 15 } ?: false)
        val batteryCritical = state.charging != true && (state.batteryPercent?.let { it <= 5 } ?: false)
        // Thermal 4 or above is treated like low memory, so a critical temperature pauses models
        // as well.
        val memoryPressure = state.lowMemory == true || thermal >= 4

        var plan = base
        // A null thermal status also throttles, so devices below API Q always get the reduced
        // plan. Example: POCO's 500 ms preview rises to 2000 and its 2000 ms presence rises to
        // 8000, while ECONOMY's values already meet these floors.
        if (state.powerSave == true || batteryLow || thermal >= 2 || state.thermal == null) {
            plan = plan.copy(
                label = plan.label + " • ograniczenie obciążenia",
                previewMs = maxOf(plan.previewMs, 2_000),
                presenceMs = maxOf(plan.presenceMs, 8_000),
                threads = 2,
                ttsThreads = 1,
                sttThreads = 2,
                vadThreshold = 0.55f
            )
        }

        // From thermal 3 upward, image analysis stops but the camera itself is not stopped.
        if (thermal >= 3) {
            plan = plan.copy(
                label = plan.label + " • analiza obrazu wstrzymana przez temperaturę",
                pausePresence = true,
                blockVision = true
            )
        }

        // Critical battery adds stopping the camera and blocking initiatives on top of the vision
        // pause.
        if (batteryCritical) {
            plan = plan.copy(
                label = plan.label + " • bardzo niski poziom baterii",
                pausePresence = true,
                blockVision = true,
                stopCamera = true,
                blockInitiatives = true
            )
        }

        // Runs last and overwrites the label, so earlier notes are lost; when low memory and
        // thermal 4+ both hold, the low-RAM wording wins.
        if (memoryPressure) {
            plan = plan.copy(
                label = if (state.lowMemory == true) "System zgłasza niski RAM — modele wstrzymane" else "Krytyczny stan termiczny systemu — modele wstrzymane",
                pausePresence = true,
                blockVision = true,
                blockHeavy = true,
                stopCamera = true,
                blockInitiatives = true
            )
        }
        return plan
    }
}
