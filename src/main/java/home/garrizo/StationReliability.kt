/*
 * Turns repeated power readings into edge events and grants recovery attempts at most once every
 * 30 minutes, keeping state through get/put under the keys plugged, low and cooldown.
 */
package home.garrizo

// Detects station-local power transitions and rate-limits recovery attempts.
class StationReliability(
    private val get: (String, Long) -> Long,
    private val put: (String, Long) -> Unit,
) {
    fun power(station: Boolean, plugged: Boolean, battery: Int): List<String> {
        if (!station) return emptyList()
        val events = mutableListOf<String>()
        // With a default of -1, the first reading only stores the state and emits no event.
        val previous = get("plugged", -1L)
        val connected = if (plugged) 1L else 0L
        if (previous >= 0 && previous != connected) {
            events += if (plugged) "POWER_CONNECTED" else "POWER_DISCONNECTED"
        }
        put("plugged", connected)
        // Hysteresis: a plug-in or a battery above 25 re-arms the alert, an unplugged level of 0
        // to 20 fires it once, and 21 to 25 changes nothing.
        if (plugged || battery > 25) put("low", 0L)
        if (!plugged && battery in 0..20 && get("low", 0L) == 0L) {
            events += "BATTERY_LOW"
            put("low", 1L)
        }
        return events
    }

    fun begin(now: Long): Boolean {
        if (now < get("cooldown", 0L)) return false
        // Only a granted attempt moves the cooldown forward, so denied calls never extend it.
        put("cooldown", now + 30 * 60_000)
        return true
    }
}
