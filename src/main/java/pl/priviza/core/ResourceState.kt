/*
 * Snapshot of battery, thermal, power-save and memory readings, where null means that reading was
 * not supplied.
 */
package pl.priviza.core

data class ResourceState(
    val batteryPercent: Int? = null,
    val charging: Boolean? = null,
    val batteryCelsius: Float? = null,
    val thermal: Int? = null,
    val powerSave: Boolean? = null,
    val availableRam: Long? = null,
    val totalRam: Long? = null,
    val lowMemory: Boolean? = null,
)
