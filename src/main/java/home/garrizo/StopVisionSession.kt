/*
 * Waits for the previous job, then asks the server to stop the old session and, if requested, to
 * clear history.
 */
package home.garrizo

import kotlinx.coroutines.Job

/**
 * runCatching swallows each request's failure, so the clear request still runs after a failed
 * stop.
 */
suspend fun stopVisionSession(previous: Job?, old: String?, clearHistory: Boolean, saved: Triple<String, String, String>, retain: Boolean) { previous?.join(); if (old != null) runCatching { VisionClient.request(saved.first, saved.second, saved.third, route = "/rooms/stop", extraHeaders = mapOf("X-Session" to old, "X-Retain-History" to retain.toString())) }; if (clearHistory) runCatching { VisionClient.request(saved.first, saved.second, saved.third, route = "/rooms/clear") } }
