/*
 * Decides when to leave the talk screen after 30 seconds without interaction. A blocked check
 * counts as fresh activity.
 */
package home.garrizo

/**
 * Tracks how long the device has gone without interaction while not blocked.
 */
class TalkIdleTimer(now: Long) {
    private var since = now

    /** True once 30 seconds have passed since the last interaction; a blocked check restarts the wait. */
    fun shouldReturn(now: Long, lastInteraction: Long, blocked: Boolean): Boolean {
        // since only moves forward. For example, with since=10_000, lastInteraction=25_000 and
        // now=55_000, the gap is 30_000, so it returns true.
        since = maxOf(since, lastInteraction)
        if (blocked) {
            since = now
            return false
        }
        return now - since >= 30_000
    }
}
