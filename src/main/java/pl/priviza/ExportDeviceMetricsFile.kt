package pl.priviza

import android.net.Uri
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import pl.priviza.core.DeviceMetric

/**
 * Zapisuje migawkę metryk urządzenia jako JSON bez treści rozmów
 * i zeruje bajty dokumentu po zapisie.
 */
internal suspend fun CoroutineScope.exportDeviceMetricsFile(
    model: CompanionViewModel,
    destination: Uri,
    snapshot: Pair<Long, List<DeviceMetric>>
) {
    val samples = JSONArray()
    for (metric in snapshot.second) {
        val resources = metric.resources
        // Missing readings are stored as JSONObject.NULL, so every sample keeps every key, whereas
        // put with a Kotlin null would remove the key.
        samples.put(
            org.json.JSONObject()
                .put("time", metric.time)
                .put("elapsedMs", metric.elapsed)
                .put("processPssBytes", metric.processPss ?: JSONObject.NULL)
                .put("javaHeapBytes", metric.javaHeap ?: JSONObject.NULL)
                .put("nativeHeapBytes", metric.nativeHeap ?: JSONObject.NULL)
                .put("cpuPercentOneCore", metric.cpuPercent ?: JSONObject.NULL)
                .put("batteryPercent", resources.batteryPercent ?: JSONObject.NULL)
                .put("batteryCelsius", resources.batteryCelsius ?: JSONObject.NULL)
                .put("thermalStatus", resources.thermal ?: JSONObject.NULL)
                .put("powerSave", resources.powerSave ?: JSONObject.NULL)
                .put("charging", resources.charging ?: JSONObject.NULL)
                .put("totalRam", resources.totalRam ?: JSONObject.NULL)
                .put("availableRam", resources.availableRam ?: JSONObject.NULL)
                .put("lowMemory", resources.lowMemory ?: JSONObject.NULL)
        )
    }
    // toString(2) indents by two spaces, and UTF-8 bytes are produced so they can be zeroed after
    // writing.
    val document = JSONObject()
        .put("schema", 1)
        .put("deviceModel", model.resourceReader.model)
        .put("containsConversationContent", false)
        .put("samples", samples)
        .toString(2)
        .toByteArray(Charsets.UTF_8)
    try {
        // "wt" truncates any previous export, and a null stream fails instead of writing nothing.
        model.getApplication<android.app.Application>().contentResolver
            .openOutputStream(destination, "wt")
            ?.use { output: OutputStream -> output.write(document) }
            ?: error("Brak lokalnego pliku")
    } finally {
        // Runs even when opening or writing the stream fails.
        document.fill(0)
    }
}
