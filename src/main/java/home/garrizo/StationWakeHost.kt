/*
 * Callbacks that a wake service uses to query device state, reserve and release a token, report
 * events and diagnostics, obtain a recognition session and trigger the wake.
 */
package home.garrizo

import org.json.JSONObject

// Host contract for the always-on wake service.
internal interface StationWakeHost {
    fun available(): Boolean
    fun diagnostic(): AndroidWakeDiagnostic
    fun diagnosticFinished(result: JSONObject)
    fun event(stage: String, detail: String = "")
    fun keepIdleOpen(): Boolean = false
    fun now(): Long
    fun release(token: Long)
    fun reserve(yield: () -> Boolean): Long?
    fun resumed()
    fun screenOn(): Boolean
    fun session(): IdleRecognitionSession
    fun wake()

    /**
     * By default this ignores phrase, command and latency and simply calls wake().
     */
    fun wakePhrase(phrase: String, command: String, latencyMs: Long) = wake()

    // Limits how many wake candidates are considered; defaults to 2.
    fun wakeCandidateLimit(): Int = 2

    // Speech timeout in milliseconds; defaults to 15 seconds.
    fun speechTimeoutMs(): Long = 15_000L

    // Extracts the wake command from recognized text.
    fun wakeCommand(text: String): String? = StationWakeWords.command(text)
}
