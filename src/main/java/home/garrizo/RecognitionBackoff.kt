/*
 * Turns a recognition error code into the delay before the next attempt, counting consecutive
 * failures and blocking for good on certain codes.
 */
package home.garrizo

internal class RecognitionBackoff {
    var failures = 0; private set
    var blocked = false; private set
    fun reset() { failures = 0; blocked = false }
    fun after(error: Int): Long {
        if (error in setOf(9, 12, 13, 1001)) { blocked = true; return Long.MAX_VALUE }
        if (error == 0 || error == 6 || error == 7) { failures = 0; return 1_000L }
        failures++
        return if (failures >= 6) 300_000L else minOf(60_000L, 2_000L shl (failures - 1))
    }
}
