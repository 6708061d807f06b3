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
    @Synchronized fun feed(offset: Long, a: FloatArray, steps: Long, ms: Long,
                           detected: Boolean, wall: Long, mode: Int, type: Int, id: Int, source: Int) {
        // Offsets of 80000 or more are dropped. For example, offset 17500 gives slot 2 with local
        // 1500, which falls inside the pre-roll.
        val at = (offset / 8000L).toInt(); if (at !in rows.indices) return
        val w = rows[at]; val local = offset % 8000L
        if (w.first < 0) w.first = local; w.last = local
        // gap keeps the largest jump between consecutive fed offsets, even when the jump crosses
        // into a new slot. The very first call records 0.
        w.gap = maxOf(w.gap, if (last < 0L) 0L else offset - last); last = offset
        // Once any route field differs from the previous chunk in the same slot, changed becomes 1
        // and nothing resets it.
        if (w.chunks > 0 && (w.mode != mode || w.type != type || w.id != id || w.source != source)) w.changed = 1
        w.mode = mode; w.type = type; w.id = id; w.source = source; w.chunks++; w.samples += a.size; w.steps += steps
        w.ms = maxOf(w.ms, ms)
        for (v in a) { val x = v.toDouble(); w.peak = maxOf(w.peak, kotlin.math.abs(x)); w.sum += x * x
            if (local < 2000L) { w.quiet += x * x; w.quietN++ } }
        // Only the first detection after the pre-roll sets timestamp. A wall value of 0 would
        // leave it unset.
        if (detected && local >= 2000L && w.timestamp == 0L) w.timestamp = wall
    }

    @Synchronized fun json(): JSONArray = JSONArray().apply {
        // A slot is complete only when its first chunk is within 500 ms of the slot start, its
        // last is at 7800 ms or later, and no gap exceeds 500 ms. Otherwise it reports INCOMPLETE
        // whatever was detected. The invalid and discarded columns are always 0.
        rows.forEachIndexed { index, w -> val complete = w.first in 0..500 && w.last >= 7800L && w.gap <= 500
            put(JSONArray(listOf(index + 1, if (complete) if (w.timestamp > 0) "DETECTED" else "MISSED" else "INCOMPLETE",
                w.timestamp, round(w.peak), round(if (w.samples == 0L) 0.0 else sqrt(w.sum / w.samples)),
                round(if (w.quietN == 0L) 0.0 else sqrt(w.quiet / w.quietN)), w.chunks, w.samples, w.steps, w.ms,
                0, 0, w.mode, w.type, w.id, w.source, w.gap, w.changed))) } }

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
