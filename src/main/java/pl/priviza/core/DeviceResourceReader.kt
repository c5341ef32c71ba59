/*
 * Reads battery, thermal, power-save and memory state from Android system services into a
 * ResourceState, then samples process CPU time and memory into a DeviceMetric. Most system queries
 * are wrapped in runCatching, so a failing query leaves its field null instead of throwing. metric
 * keeps the previous CPU-time and elapsed-time readings between calls. The first call after
 * construction or resetMetrics therefore reports no CPU percentage, and later calls report usage
 * over the interval since the previous call.
 */
package pl.priviza.core

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock

class DeviceResourceReader(private val context: Context) {
    val model: String = Build.MODEL
    /**
     * Baseline samples from the last metric call; null means no baseline exists yet.
     */
    private var previousCpu: Long? = null
    private var previousElapsed: Long? = null

    /**
     * The next metric call will report a null CPU percentage and start a fresh baseline.
     */
    fun resetMetrics() {
        previousCpu = null
        previousElapsed = null
    }

    fun resources(): ResourceState {
        val powerManager = context.getSystemService(PowerManager::class.java)
        val batteryIntent = runCatching {
            // Registering a null receiver for this sticky broadcast only returns the last battery
            // Intent, without subscribing to updates.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val memoryInfo = runCatching {
            ActivityManager.MemoryInfo().also { context.getSystemService(ActivityManager::class.java).getMemoryInfo(it) }
        }.getOrNull()

        val level = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val tenths = batteryIntent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        val pluggedValue = batteryIntent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        // Example: level 45 with scale 50 gives 90 percent; a missing extra or a zero scale gives
        // null.
        val percent = if (level >= 0 && scale > 0) ((level * 100) / scale).coerceIn(0, 100) else null
        // A missing extra stays null; 0 means running on battery and any positive value means a
        // power source is attached.
        val charging = pluggedValue?.takeIf { it >= 0 }?.let { it != 0 }
        // The value is in tenths of a degree, so 312 becomes 31.2; anything outside -20..100
        // degrees, including the Int.MIN_VALUE default, becomes null.
        val batteryCelsius = tenths?.takeIf { it in -200..1_000 }?.let { it / 10f }
        val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Thermal status exists only from API Q; values outside the 0..6 scale used by
            // thermalLabel are discarded.
            runCatching { powerManager.currentThermalStatus }.getOrNull()?.takeIf { it in 0..6 }
        } else null
        val powerSave = runCatching { powerManager.isPowerSaveMode }.getOrNull()

        return ResourceState(
            batteryPercent = percent,
            charging = charging,
            batteryCelsius = batteryCelsius,
            thermal = thermal,
            powerSave = powerSave,
            availableRam = memoryInfo?.availMem,
            totalRam = memoryInfo?.totalMem,
            lowMemory = memoryInfo?.lowMemory
        )
    }

    fun metric(resources: ResourceState): DeviceMetric {
        val elapsed = SystemClock.elapsedRealtime()
        val cpu = Process.getElapsedCpuTime()
        // Percent is CPU milliseconds over wall milliseconds since the last call, so 50 ms of CPU
        // over 1000 ms gives 5.0. A clock that has not advanced, or a CPU time that went
        // backwards, gives null.
        val percentage = previousElapsed?.let { lastElapsed ->
            previousCpu?.let { lastCpu ->
                if (elapsed > lastElapsed && cpu >= lastCpu) (cpu - lastCpu) * 100.0 / (elapsed - lastElapsed).toDouble() else null
            }
        }
        // The baseline advances even when the percentage was null, so the next call measures from
        // this sample.
        previousCpu = cpu
        previousElapsed = elapsed
        val pss = runCatching {
            // totalPss is reported in kilobytes, hence the conversion to bytes.
            val info = Debug.MemoryInfo(); Debug.getMemoryInfo(info); info.totalPss.toLong() * 1024L
        }.getOrNull()
        val runtime = Runtime.getRuntime()
        return DeviceMetric(
            time = System.currentTimeMillis(),
            elapsed = elapsed,
            processPss = pss,
            javaHeap = runCatching { runtime.totalMemory() - runtime.freeMemory() }.getOrNull(),
            nativeHeap = runCatching { Debug.getNativeHeapAllocatedSize() }.getOrNull(),
            cpuPercent = percentage,
            resources = resources
        )
    }
}
