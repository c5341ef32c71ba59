// Stand-in for the TFLite Interpreter running EfficientDet-Lite0 (TFLite's runtime is Android native code
// that can't load on this host). Reads only the stand-in model file (first line
// "STAND-IN-MODEL tflite <name>") and computes detections from the pixels: skin-toned pixels (R > 95,
// G > 40, B > 20, R above G and B by more than 15) that form blobs of at least 0.5% of the frame are
// one person, boxed by the blobs, scored 0.35 + 5 x their share of the frame (at most 0.95); a plain or
// checkerboard frame has no such blob.
package org.tensorflow.lite

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class Interpreter(modelFile: File) : AutoCloseable {
    private var open = true

    init {
        if (!modelFile.isFile) throw IOException("Brak modelu: $modelFile")
        val header = modelFile.bufferedReader(Charsets.UTF_8).use { it.readLine() }?.split(' ')
        require(header != null && header.size >= 3 && header[0] == "STAND-IN-MODEL" && header[1] == "tflite") {
            "To nie jest model zastępczy TFLite: $modelFile"
        }
    }

    /**
     * Input 0: 1x320x320x3 uint8 RGB. Outputs: 0 boxes [1][25][4] (ymin, xmin, ymax, xmax, normalised),
     * 1 classes [1][25] (0 = person), 2 scores [1][25], 3 count [1].
     */
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        check(open) { "Interpreter zamknięty" }
        val input = inputs.single() as ByteBuffer
        require(input.capacity() == SIDE * SIDE * 3) { "Oczekiwano 1x320x320x3 uint8" }
        @Suppress("UNCHECKED_CAST") val boxes = (outputs.getValue(0) as Array<Array<FloatArray>>)[0]
        val classes = (outputs.getValue(1) as Array<*>)[0] as FloatArray
        val scores = (outputs.getValue(2) as Array<*>)[0] as FloatArray
        val count = outputs.getValue(3) as FloatArray
        boxes.forEach { it.fill(0f) }; classes.fill(0f); scores.fill(0f); count.fill(0f)

        val skin = BooleanArray(SIDE * SIDE) { index ->
            val r = input.get(index * 3).toInt() and 0xFF
            val g = input.get(index * 3 + 1).toInt() and 0xFF
            val b = input.get(index * 3 + 2).toInt() and 0xFF
            r > 95 && g > 40 && b > 20 && r - g > 15 && r - b > 15
        }
        var top = SIDE; var left = SIDE; var bottom = -1; var right = -1; var area = 0
        val seen = BooleanArray(SIDE * SIDE)
        val queue = IntArray(SIDE * SIDE)
        for (start in skin.indices) {
            if (!skin[start] || seen[start]) continue
            // One blob: a 4-connected flood fill.
            var head = 0; var tail = 0
            queue[tail++] = start; seen[start] = true
            var blobTop = SIDE; var blobLeft = SIDE; var blobBottom = -1; var blobRight = -1
            while (head < tail) {
                val index = queue[head++]
                val y = index / SIDE; val x = index % SIDE
                blobTop = minOf(blobTop, y); blobBottom = maxOf(blobBottom, y)
                blobLeft = minOf(blobLeft, x); blobRight = maxOf(blobRight, x)
                for (next in intArrayOf(if (x > 0) index - 1 else -1, if (x < SIDE - 1) index + 1 else -1,
                        if (y > 0) index - SIDE else -1, if (y < SIDE - 1) index + SIDE else -1)) {
                    if (next >= 0 && skin[next] && !seen[next]) { seen[next] = true; queue[tail++] = next }
                }
            }
            // Specks are noise, and a blob reaching all four edges is a wall, not a person.
            if (tail < SIDE * SIDE / 200 || blobTop == 0 && blobLeft == 0 && blobBottom == SIDE - 1 && blobRight == SIDE - 1) continue
            area += tail
            top = minOf(top, blobTop); left = minOf(left, blobLeft)
            bottom = maxOf(bottom, blobBottom); right = maxOf(right, blobRight)
        }
        if (area == 0) return
        boxes[0][0] = top.toFloat() / SIDE; boxes[0][1] = left.toFloat() / SIDE
        boxes[0][2] = (bottom + 1).toFloat() / SIDE; boxes[0][3] = (right + 1).toFloat() / SIDE
        classes[0] = 0f
        scores[0] = minOf(0.95f, 0.35f + 5f * area / (SIDE * SIDE))
        count[0] = 1f
    }

    override fun close() { open = false }

    private companion object {
        const val SIDE = 320
    }
}
