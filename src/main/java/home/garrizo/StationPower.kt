/*
 * Keeps a power hold only while the service is running as a configured STATION, and calls acquire
 * or release only when the desired state changes.
 */
package home.garrizo

/**
 * Acquires while the service runs as a configured station and releases otherwise.
 */
class StationPower(
    private val acquire: () -> Unit,
    private val release: () -> Unit,
) {
    var active = false
        private set

    fun update(serviceRunning: Boolean, role: String, configured: Boolean) {
        val desired = serviceRunning && role == "STATION" && configured
        // Active is set only after the callback returns. If acquire or release throws, the
        // previous state stays in place and the next update tries again.
        if (desired == active) return
        if (desired) {
            acquire()
            active = true
        } else {
            release()
            active = false
        }
    }
}
