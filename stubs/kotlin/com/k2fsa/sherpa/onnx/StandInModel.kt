// Stand-in support for the sherpa-onnx stand-ins in this package (no neural engine runs here): reads the
// stand-in model files of stubs/models and holds the tone code that OfflineTts speaks and
// OfflineRecognizer hears. Character id n of a tokens.txt sounds as a tone of 300 + 50 * n Hz.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object StandInModel {
    const val TONE_SECONDS = 0.040
    const val GAP_SECONDS = 0.010

    /** Keys of a stand-in model file whose first line is "STAND-IN-MODEL <kind> <name>". */
    fun header(path: String, kind: String): Map<String, String> {
        val file = File(path)
        require(file.isFile) { "Brak pliku modelu: $path" }
        val lines = file.readLines(Charsets.UTF_8)
        val first = lines.firstOrNull()?.split(' ')
        require(first != null && first.size >= 3 && first[0] == "STAND-IN-MODEL" && first[1] == kind) {
            "To nie jest model zastępczy typu $kind: $path"
        }
        return lines.drop(1).filter { '=' in it && !it.startsWith("#") }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    }

    /** Code point to id, from the "<character> <id>" lines of a stand-in tokens file. */
    fun tokens(path: String): Map<Int, Int> {
        header(path, "tokens")
        return File(path).readLines(Charsets.UTF_8).drop(1).filter { it.isNotEmpty() && !it.startsWith("#") }.associate { line ->
            val symbol = line.substring(0, line.lastIndexOf(' '))
            require(symbol.codePointCount(0, symbol.length) == 1) { "Zły wpis tokenów: $line" }
            symbol.codePointAt(0) to line.substring(line.lastIndexOf(' ') + 1).toInt()
        }
    }

    fun frequency(id: Int) = 300.0 + 50.0 * id

    /** One character: a tone with 3 ms fades, then silence. */
    fun tone(id: Int, sampleRate: Int, speed: Float): FloatArray {
        val length = (sampleRate * TONE_SECONDS / speed).toInt()
        val gap = (sampleRate * GAP_SECONDS / speed).toInt()
        val fade = (sampleRate * 0.003).toInt().coerceAtLeast(1)
        val step = 2 * PI * frequency(id) / sampleRate
        return FloatArray(length + gap) { index ->
            if (index >= length) 0f else {
                val edge = minOf(index, length - 1 - index).coerceAtMost(fade).toDouble() / fade
                (0.3 * edge * sin(step * index)).toFloat()
            }
        }
    }

    /** Splits audio into tones at the silences between them and names each tone's frequency. */
    fun decode(samples: FloatArray, sampleRate: Int, ids: Collection<Int>): List<Int> {
        val frame = (sampleRate / 500).coerceAtLeast(1)
        val energy = FloatArray(samples.size / frame) { index ->
            var sum = 0.0
            for (k in index * frame until (index + 1) * frame) sum += samples[k] * samples[k]
            sqrt(sum / frame).toFloat()
        }
        val floor = maxOf(1e-4f, (energy.maxOrNull() ?: 0f) * 0.1f)
        val result = ArrayList<Int>()
        var index = 0
        while (index < energy.size) {
            if (energy[index] < floor) { index++; continue }
            val start = index
            while (index < energy.size && energy[index] >= floor) index++
            // Tones shorter than 10 ms are clicks, not characters.
            if ((index - start) * frame < sampleRate / 100) continue
            val trim = (index - start) * frame / 10
            val from = start * frame + trim
            val to = index * frame - trim
            result += ids.maxBy { power(samples, from, to, frequency(it) / sampleRate) }
        }
        return result
    }

    // Goertzel power of one frequency (cycles per sample) over samples[from, to).
    private fun power(samples: FloatArray, from: Int, to: Int, cycles: Double): Double {
        val coefficient = 2 * cos(2 * PI * cycles)
        var previous = 0.0
        var before = 0.0
        for (k in from until to) {
            val current = samples[k] + coefficient * previous - before
            before = previous
            previous = current
        }
        return previous * previous + before * before - coefficient * previous * before
    }
}
