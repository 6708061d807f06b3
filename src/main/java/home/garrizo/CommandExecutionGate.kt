/*
 * Lets a command key through once per two seconds. claim accepts the first use of a key and
 * refuses repeats until the key has expired, and failed frees a key early. Both methods
 * synchronize on one shared map.
 */
package home.garrizo

/**
 * Short time window that prevents the same command key from being
 * executed twice within two seconds.
 */
class CommandExecutionGate(
    private val now: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private val seen = linkedMapOf<String, Long>()

    @Synchronized
    fun claim(key: String): Boolean {
        val current = now()
        // Expired keys are pruned first, so a key claimed at 0 ms is refused at 1500 ms but
        // accepted at 2001 ms.
        seen.entries.removeAll { current - it.value > 2_000L }
        if (seen.containsKey(key)) return false
        seen[key] = current
        return true
    }

    /** Releases a key so a retry can execute a command that failed. */
    @Synchronized
    fun failed(key: String) {
        seen.remove(key)
    }
}
