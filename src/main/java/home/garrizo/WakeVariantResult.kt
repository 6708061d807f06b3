/*
 * Collects the tallies of one wake-word variant's test run and turns them, with the variant's
 * settings, into a JSON report. The streaming figures come from the shared SpeechCounters, while
 * the integer fields are set by callers. When phased, four FalseTriggerPhase summaries are added,
 * and the last phase supplies the intentional total.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject

class WakeVariantResult(val config: WakeVariant, val phased: Boolean = false) {
    val counters = SpeechCounters()
    var official = 0
    var alternative = 0
    var answer = 0
    var detections = 0
    /**
     * Phase indexes are 0 to 3; the list is empty unless phased, so phases[3] is read only inside
     * the phased branch.
     */
    val phases = if (phased) (0..3).map(::FalseTriggerPhase) else emptyList()
    /**
     * The discarded count comes from the caller, and invalid is always reported as 0.
     */
    fun json(discarded: Long): JSONObject = JSONObject()
        .put("id", config.id)
        .put("threshold", config.threshold)
        .put("boost", config.boost)
        .put("keywords", config.keywords())
        .put("chunks", counters.fed.get())
        .put("samples", counters.samples.get())
        .put("decodeSteps", counters.decoded.get())
        .put("peak", counters.peakMax)
        .put("official", official)
        .put("alternative", alternative)
        .put("answer", answer)
        .put("lastDetectionAt", counters.detectedAt)
        .put("detections", detections)
        .put("invalid", 0)
        .put("discarded", discarded)
        .put("lastProcessingMs", counters.lastMs)
        .put("maxProcessingMs", counters.maxMs)
        .put("error", counters.error)
        .apply { if (phased) {
            put("phases", JSONArray(phases.map(FalseTriggerPhase::summary)))
            // The last phase counts the intentional wake attempts.
            put("intentional", phases[3].let { it.official + it.alternative + it.unknown })
        } }
}
