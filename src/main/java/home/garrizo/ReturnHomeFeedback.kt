/*
 * Builds short user-facing text for motion-message counts and departure replies.
 */
package home.garrizo

object ReturnHomeFeedback {
    fun announcement(count: Int): String = "$count motion message${if (count == 1) "" else "s"} available"

    fun departureResult(name: String, detail: String, start: Boolean): String {
        // Start accepts any reply with this prefix; cancel needs an exact match.
        val accepted = if (start) detail.startsWith("Departure received") else detail == "Departure cancelled"
        return "$name: ${if (accepted) "ready" else "unavailable"}"
    }
}
