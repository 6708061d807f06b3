/*
 * Decides which events to keep and how long to wait between uploads.
 */
package home.garrizo

object TelemetryPolicy {
    fun retain(session: String, name: String) = if (session == "None") name.contains("ERROR") || name.contains("FAILED") || name.contains("FAILURE") || name.contains("POWER") || name.contains("BATTERY") || name.contains("RECOVERY") || name.contains("NETWORK AVAILABLE") || name.contains("NETWORK LOST") || name.contains("TEST SESSION") || name.contains("APP PROCESS") else true
    /**
     * Backoff doubles from 10 seconds, capped at 300 seconds; for example, 2 failures gives 40,000
     * ms and 5 or more gives 300,000 ms.
     */
    fun interval(session: String, failures: Int) = if (session == "None") 900_000L else if (failures == 0) 30_000L else minOf(300_000L, 10_000L shl failures.coerceAtMost(5))
}
