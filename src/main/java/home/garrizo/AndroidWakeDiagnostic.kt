/*
 * Records one Android speech-recognizer wake test and turns it, with the device context captured
 * at construction, into one JSON report; callers append to attempts while the test runs, then call
 * json when it ends.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class AndroidWakeDiagnostic(val startedAt: String, val began: Long, val available: Boolean, val locale: String, val services: List<String>, val api: Int) {
    val id: String = UUID.randomUUID().toString()
    val attempts = mutableListOf<RecognitionAttempt>()
    fun json(ended: Long, reason: String): JSONObject {
        // Duration is clamped at zero, so ended 100 with began 150 gives 0; only three visible
        // services are kept, each cut to 120 characters.
        val base = JSONObject().put("schema", 2).put("testId", id).put("testType", "ANDROID_WAKE")
            .put("experiment", "ANDROID_RECOGNIZER").put("startedAt", startedAt).put("durationMs", (ended - began).coerceAtLeast(0))
            .put("beganElapsedMs", began).put("available", available).put("api", api).put("localeDefault", locale)
            .put("selectedService", "not exposed by public API").put("visibleServices", JSONArray(services.take(3).map { it.take(120) }))
            .put("reason", reason).put("columns", JSONArray(listOf("attempt", "startedElapsedMs", "readyMs", "beginningMs", "endMs", "candidates", "confidence", "matched", "error", "durationMs", "restartMs", "screenOn", "truncated", "startRequested")))
        val array = JSONArray(); attempts.forEach { array.put(it.json()) }
        return base.put("attempts", array)
    }
}
