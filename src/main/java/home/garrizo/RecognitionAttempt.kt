/*
 * Records one recognition attempt's timings, outcome and candidate texts, and serialises them as a
 * positional JSON array. Timestamps use -1 until they are set, and `json` fixes the field order
 * that readers of the array depend on.
 */
package home.garrizo

import org.json.JSONArray

internal class RecognitionAttempt(val number: Int, val started: Long, val restartMs: Long, val screenOn: Boolean) {
    var ready = -1L
    var beginning = -1L
    var duration = 0L
    var end = -1L
    var truncated = false
    var startRequested = false
    var error = 0
    var matched = false
    var candidates = emptyList<String>()
    var scores = emptyList<Float>()
    /**
     * The wake-word match uses every value. Only the first two candidates are kept, each cut to 48
     * characters with control characters turned into spaces, and `truncated` notes any cut. Scores
     * are dropped entirely if any is non-finite or outside -1..1.
     */
    fun result(values: List<String>, confidence: List<Float>?) {
        matched = StationWakeWords.matches(values)
        candidates = values.take(2).map { it.take(48).replace(Regex("[\\p{Cc}]"), " ") }
        truncated = values.size > 2 || values.take(2).any { it.length > 48 }
        scores = confidence?.take(candidates.size)?.takeUnless { it.any { v -> !v.isFinite() || v < -1f || v > 1f } } ?: emptyList()
    }
    fun json(): JSONArray = JSONArray(listOf(number, started, ready, beginning, end, JSONArray(candidates), JSONArray(scores),
        matched, error, duration, restartMs, screenOn, truncated, startRequested))
}
