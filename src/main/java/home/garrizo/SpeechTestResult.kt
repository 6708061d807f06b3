/*
 * Gathers the diagnostics of one wake test run and serializes them into a JSON report. The
 * constructor flags decide which experiment blocks exist: far-field, natural wake, false-trigger
 * phases or wake variant comparisons. Audio handling updates the counters and volatile flags, and
 * detected tallies recognized labels. At the end, json takes a snapshot of all of it.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class SpeechTestResult(
    val type: WakeMode,
    val began: Long,
    val startedAt: String,
    val falseTrigger: Boolean = false,
    val natural: Boolean = false,
    farFieldTest: Boolean = false,
) {
    val id: String = UUID.randomUUID().toString()
    val counters = SpeechCounters()
    val farField: FarFieldResult? = if (farFieldTest) FarFieldResult() else null
    val naturalTrial: NaturalWake? = if (natural) NaturalWake() else null
    val phases: List<FalseTriggerPhase> =
        if (falseTrigger) (0..3).map(::FalseTriggerPhase) else emptyList()
    /**
     * Variants exist only for a plain WAKE test. A false-trigger run compares the lower-threshold
     * set instead of the normal variants.
     */
    val variants: List<WakeVariantResult> = if (type == WakeMode.WAKE && !natural && !farFieldTest)
        (if (falseTrigger) WakeComparisonConfig.lowerThresholds else WakeComparisonConfig.variants)
            .map { WakeVariantResult(it, falseTrigger) }
    else emptyList()
    /**
     * These fields are volatile so that values written on one thread are visible to the thread
     * that later calls json.
     */
    @Volatile var comparisonMaxMs: Long = 0
    @Volatile var microphoneActive = false
    @Volatile var modelReady = false
    @Volatile var initialized = false
    @Volatile var last = "NONE"
    private val counts = listOf("GARRIZO", "ANSWER", "DECLINE", "REJECT", "STOP","END_CALL", "HANG_UP", "UNKNOWN")
        .associateWith { AtomicLong() }

    /**
     * The time elapsed since began picks the phase. Any index outside 0..3 yields null instead of
     * throwing.
     */
    fun phase(capturedMs: Long) = phases.getOrNull(FalseTriggerPhases.index(capturedMs - began))

    fun detected(label: String) {
        // Both pronunciations count as GARRIZO, and any other label becomes UNKNOWN. Every result
        // is therefore a key of counts, and getValue cannot fail.
        last = when (label) {
            "Sill-ax" -> "GARRIZO"
            "S-eye-lax" -> "GARRIZO"
            "Answer" -> "ANSWER"
            "Decline" -> "DECLINE"
            "Reject" -> "REJECT"
            "Stop" -> "STOP"
            "Garrizo end call" -> "END_CALL"
            "Garrizo hang up" -> "HANG_UP"
            else -> "UNKNOWN"
        }
        counts.getValue(last).incrementAndGet()
    }

    fun json(ended: Long, screenOff: Boolean) = JSONObject()
        .put("schema", 1)
        .put("testId", id)
        .put("testType", type.name)
        .put("startedAt", startedAt)
        .put("durationMs", (ended - began).coerceAtLeast(0))
        .put("initialized", initialized)
        .put("modelReady", modelReady)
        .put("microphoneActive", microphoneActive)
        .put("audioSource", "IDLE_MIC_VOICE_RECOGNITION")
        .put("sampleRate", 16000).put("channels", 1).put("pcmBits", 16)
        .put("chunks", counters.received.get())
        .put("fedChunks", counters.fed.get())
        .put("samples", counters.samples.get())
        .put("decodeSteps", counters.decoded.get())
        .put("peak", counters.peakMax)
        .put("lastProcessingMs", counters.lastMs)
        .put("maxProcessingMs", counters.maxMs)
        .put("invalid", counters.invalid.get())
        .put("discarded", counters.discarded.get())
        .put("screenOffChunks", counters.screenOffFrames.get())
        .put("screenOffAtEnd", screenOff)
        .put("lastDetection", last)
        .put("lastDetectionAt", counters.detectedAt)
        .put("error", counters.error.take(160))
        .put("threshold", 0.6)
        .put("boost", 1.5)
        .put("detections", JSONObject().apply { counts.forEach { (label, n) -> put(label, n.get()) } })
        .apply {
            if (variants.isNotEmpty()) {
                put("variants", JSONArray().apply {
                    variants.forEach { put(it.json(counters.discarded.get())) }
                })
                put("comparisonMaxMs", comparisonMaxMs)
            }
            // JSONObject.put replaces existing keys, so these blocks override the default
            // threshold and audioSource. If several experiments are enabled, the experiment name
            // written last wins, and the false-trigger block is the last one.
            farField?.let {
                put("experiment", "FAR_FIELD")
                put("farField", it.json())
                put("threshold", 0.25)
                put("audioSource", "DIAGNOSTIC_SOURCE_COMPARISON")
            }
            naturalTrial?.let {
                put("experiment", "NATURAL_WAKE")
                put("natural", it.json(ended))
                put("threshold", 0.25)
            }
            if (falseTrigger) {
                put("experiment", "THRESHOLD_COMPARISON")
                // Each phase covers 15 seconds, so phase index 2 reports offsets from 30000 to
                // 45000.
                put("phases", JSONArray().apply { FalseTriggerPhases.names.forEachIndexed { i, name ->
                    put(JSONObject().put("phase", name).put("startOffsetMs", i * 15_000).put("endOffsetMs", (i + 1) * 15_000))
                }})
                put("threshold", 0.25)
            }
        }
}
