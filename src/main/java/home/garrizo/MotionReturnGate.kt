/*
 * Gives true only after a device stays online with pending set for stableMs, default 10 s. Any
 * lapse resets its timer, and so does a true result.
 */
package home.garrizo

class MotionReturnGate(private val stableMs: Long = 10_000L) {
    private val since = mutableMapOf<String, Long>()
    fun ready(device: String, now: Long, online: Boolean, pending: Boolean): Boolean {
        if (!online || !pending) {
            since.remove(device)
            return false
        }
        val start = since.getOrPut(device) { now }
        if (now - start < stableMs) return false
        since.remove(device)
        return true
    }
}
