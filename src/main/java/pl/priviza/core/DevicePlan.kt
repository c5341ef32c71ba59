/*
 * Holds the workload settings that DeviceRuntimeRules.plan derives from a profile and resource
 * readings; intervals are in milliseconds.
 */
package pl.priviza.core

/**
 * plan only ever switches the Boolean flags to true, never back to false.
 */
data class DevicePlan(
    val label: String = "Oczekiwanie na dane systemu",
    val previewMs: Long = 1_000,
    val presenceMs: Long = 3_000,
    val threads: Int = 3,
    val pausePresence: Boolean = false,
    val blockVision: Boolean = false,
    val blockHeavy: Boolean = false,
    val stopCamera: Boolean = false,
    val blockInitiatives: Boolean = false,
    val ttsThreads: Int = 2,
    val sttThreads: Int = 2,
    val vadThreshold: Float = 0.50f
)
