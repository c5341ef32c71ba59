/*
 * Timestamped memory, CPU and resource sample; memory and CPU readings may be null.
 */
package pl.priviza.core

data class DeviceMetric(
    val time: Long,
    val elapsed: Long,
    val processPss: Long?,
    val javaHeap: Long?,
    val nativeHeap: Long?,
    val cpuPercent: Double?,
    val resources: ResourceState,
)
