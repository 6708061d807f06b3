/*
 * Matches the normalized command part, or the whole text when command gives null, exactly against
 * fixed phrases; home phrases give AUTO, leaving phrases AWAY, others null.
 */
package home.garrizo

/** Strict voice words for Home's explicit person override. */
object HomePresenceWords {
    fun parse(text: String): String? =
        // normalize turns the apostrophe of "I'm" into a space; the phrases below spell it "im".
        when (StationWakeWords.normalize(StationWakeWords.command(text) ?: text).replace(Regex("^i m "), "im ")) {
            "i am home", "im home", "mark me home" -> "AUTO"
            "i am leaving home", "im leaving home", "leaving home", "mark me away" -> "AWAY"
            else -> null
        }
}
