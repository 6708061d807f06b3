/*
 * Collects the results of one phase of a false-trigger test. detected() sorts each detection label
 * into one of three variant counters and keeps the first 8 as JSON events. The atomic counters and
 * the SpeechCounters instance are exposed for callers to update. json() reports every count along
 * with the phase's 15-second window. summary() gives only the variant counts and up to 6 events in
 * array form. In both outputs, omittedEvents counts the detections that were left out of the
 * listed events.
 */
package home.garrizo

import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FalseTriggerPhase(val index: Int) {
    val counters = SpeechCounters()
    val input = AtomicLong()
    val dropped = AtomicLong()
    var official = 0
    var alternative = 0
    var unknown = 0
    private val events = JSONArray()

    // Counts the detection by variant and keeps at most 8 detailed events.
    @Throws(JSONException::class)
    fun detected(label: String, capturedOffset: Long, detectedAt: Long) {
        // Labels must match exactly, so any other label, including one that differs only in case,
        // is counted as UNKNOWN.
        val variant =
            if (label == "S-eye-lax") {
                official++
                "OFFICIAL"
            } else if (label == "Sill-ax") {
                alternative++
                "ALTERNATIVE"
            } else {
                unknown++
                "UNKNOWN"
            }
        // After 8 events are stored, later detections still raise the counters but are not listed,
        // so they show up in omittedEvents instead.
        if (events.length() < 8) {
            events.put(JSONObject()
                .put("variant", variant)
                .put("timestamp", detectedAt)
                .put("inputOffsetMs", capturedOffset))
        }
    }

    /**
     * The window comes from the index, so index 2 gives startOffsetMs 30000 and endOffsetMs 45000.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("phase", FalseTriggerPhases.names[index])
        .put("startOffsetMs", index * 15000)
        .put("endOffsetMs", (index + 1) * 15000)
        .put("inputChunks", input.get())
        .put("chunks", counters.fed.get())
        .put("samples", counters.samples.get())
        .put("decodeSteps", counters.decoded.get())
        .put("peak", counters.peakMax)
        .put("discarded", dropped.get())
        .put("invalid", counters.invalid.get())
        .put("error", counters.error)
        .put("official", official)
        .put("alternative", alternative)
        .put("unknown", unknown)
        .put("events", events)
        .put("omittedEvents",
            (official + alternative + unknown - events.length()).coerceAtLeast(0))

    // Compact form: at most 6 events, each as [variant, timestamp, inputOffsetMs].
    @Throws(JSONException::class)
    fun summary(): JSONObject {
        val summaryEvents = JSONArray()
        var written = 0
        // It reads back the objects that detected() built, so all three keys are present. For
        // example, 10 detections leave 8 stored events and 6 summary entries, and omittedEvents is
        // 4.
        while (written < minOf(6, events.length())) {
            val source = events.getJSONObject(written)
            summaryEvents.put(JSONArray()
                .put(source.getString("variant"))
                .put(source.getLong("timestamp"))
                .put(source.getLong("inputOffsetMs")))
            written++
        }
        return JSONObject()
            .put("phase", FalseTriggerPhases.names[index])
            .put("official", official)
            .put("alternative", alternative)
            .put("unknown", unknown)
            .put("events", summaryEvents)
            .put("omittedEvents",
                (official + alternative + unknown - summaryEvents.length())
                    .coerceAtLeast(0))
    }
}
