package pl.priviza.core

/**
 * Snapshot otoczenia.
 */
data class EnvironmentObservation(
    val timeOfDayDescription: String,
    val batteryPercent: Int,
    val isCharging: Boolean,
    val thermalStatus: String,
    val acousticLevel: String,
    val presenceStatus: String,
    val interestingFact: String,
    val timestamp: Long = System.currentTimeMillis()
)
