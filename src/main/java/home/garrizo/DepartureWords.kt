/*
 * Maps a phrase, with any wake word stripped, to true to arm on leaving, false to cancel, or null.
 */
package home.garrizo

object DepartureWords {
  fun parse(text: String): Boolean? {
    val command = StationWakeWords.command(text) ?: text
    return when (StationWakeWords.normalize(command)) {
      "arm when i leave", "arm home when i leave" -> true
      "cancel leaving", "cancel arm when i leave" -> false
      else -> null
    }
  }
}
