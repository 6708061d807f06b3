/*
 * Runs one heartbeat and clears its pending key even when heartbeat throws.
 */
package home.garrizo

internal suspend fun Engine.heartbeatOnce(endpoint: Found, key: String) {
    try {
        heartbeat(endpoint)
    } finally {
        heartbeatPending.remove(key)
    }
}
