/*
 * Accumulates audio chunk statistics for up to ten capture attempts and reports them as rows laid
 * out like COLUMNS. feed() maps a running offset to an attempt slot and adds the chunk's samples
 * to that slot's peak, total energy and quiet pre-roll energy. json() then decides, slot by slot,
 * whether the attempt is complete and detected. Both methods lock the instance and share the last
 * offset, so gaps are measured across attempt boundaries.
 */
package home.garrizo

import org.json.JSONArray
import kotlin.math.sqrt

class FarFieldRows {
    private class Row {
        var first = -1L; var last = 0L; var gap = 0L; var timestamp = 0L
        var chunks = 0L; var samples = 0L; var peak = 0.0; var sum = 0.0
        var quiet = 0.0; var quietN = 0L; var steps = 0L; var ms = 0L
        var mode = -1; var type = -1; var id = -1; var source = -1; var changed = 0
    }
    private val rows = List(10) { Row() }; private var last = -1L

    // Each attempt spans 8000 ms of offset; its first 2000 ms are the quiet pre-roll.
    @Synchronized fun feed(offset: Long, samples: FloatArray, steps: Long, ms: Long,
                           detected: Boolean, wall: Long, mode: Int, type: Int, id: Int, source: Int) {
        // Offsets of 80000 or more are dropped. For example, offset 17500 gives slot 2 with local
        // 1500, which falls inside the pre-roll.
        val at = (offset / 8000L).toInt(); if (at !in rows.indices) return
        val row = rows[at]; val local = offset % 8000L
        if (row.first < 0) row.first = local; row.last = local
        // gap keeps the largest jump between consecutive fed offsets, even when the jump crosses
        // into a new slot. The very first call records 0.
        row.gap = maxOf(row.gap, if (last < 0L) 0L else offset - last); last = offset
        // Once any route field differs from the previous chunk in the same slot, changed becomes 1
        // and nothing resets it.
        if (row.chunks > 0 && (row.mode != mode || row.type != type || row.id != id || row.source != source)) row.changed = 1
        row.mode = mode; row.type = type; row.id = id; row.source = source; row.chunks++; row.samples += samples.size; row.steps += steps
        row.ms = maxOf(row.ms, ms)
        for (v in samples) { val x = v.toDouble(); row.peak = maxOf(row.peak, kotlin.math.abs(x)); row.sum += x * x
            if (local < 2000L) { row.quiet += x * x; row.quietN++ } }
        // Only the first detection after the pre-roll sets timestamp. A wall value of 0 would
        // leave it unset.
        if (detected && local >= 2000L && row.timestamp == 0L) row.timestamp = wall
    }

    @Synchronized fun json(): JSONArray = JSONArray().apply {
        // A slot is complete only when its first chunk is within 500 ms of the slot start, its
        // last is at 7800 ms or later, and no gap exceeds 500 ms. Otherwise it reports INCOMPLETE
        // whatever was detected. The invalid and discarded columns are always 0.
        rows.forEachIndexed { index, row -> val complete = row.first in 0..500 && row.last >= 7800L && row.gap <= 500
            put(JSONArray(listOf(index + 1, if (complete) if (row.timestamp > 0) "DETECTED" else "MISSED" else "INCOMPLETE",
                row.timestamp, round(row.peak), round(if (row.samples == 0L) 0.0 else sqrt(row.sum / row.samples)),
                round(if (row.quietN == 0L) 0.0 else sqrt(row.quiet / row.quietN)), row.chunks, row.samples, row.steps, row.ms,
                0, 0, row.mode, row.type, row.id, row.source, row.gap, row.changed))) } }

    companion object {
        val COLUMNS = listOf("attempt", "status", "timestamp", "peak", "rms", "quietRms",
            "chunks", "samples", "decodeSteps", "maxMs", "invalid", "discarded", "mode",
            "inputType", "inputId", "actualSource", "gapMs", "routeChanged")
        /**
         * Rounds to six decimal places, so 0.12345678 becomes 0.123457.
         */
        private fun round(v: Double) = kotlin.math.round(v * 1000000.0) / 1000000.0
    }
}
