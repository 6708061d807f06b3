/*
 * Holds audio flags, counters and bounded event and detail history; each update replaces it
 * through copy.
 */
package home.garrizo

data class AudioSnapshot(val capture: Boolean = false, val playback: Boolean = false, val captured: Long = 0, val sent: Long = 0, val received: Long = 0, val bytesPlayed: Long = 0, val route: String = "Not playing", val error: String = "None", val events: List<String> = emptyList(), val details: Map<String, String> = emptyMap())
