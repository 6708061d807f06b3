/*
 * Common contract for a wake-word engine: availability, a reason text and stopping.
 */
package home.garrizo

interface WakeWord {
    val available: Boolean
    val explanation: String
    fun stop()
}
