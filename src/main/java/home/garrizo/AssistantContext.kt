/*
 * Keeps the last action that has a target or a message or memory kind, and returns it only within
 * 90 seconds.
 */
package home.garrizo

import android.os.SystemClock

/** Short-lived, memory-only context holding the last remembered action for up to 90 seconds. */
class AssistantContext(private val now: () -> Long = { SystemClock.elapsedRealtime() }) {
    private var at = 0L
    private var last: AssistantAction? = null

    // Stored at 10_000 and read at 95_000, the gap is 85_000, so the action is returned. A clock
    // earlier than at gives a negative gap and null.
    fun recent(): AssistantAction? = last?.takeIf { now() - at in 0L..90_000L }

    fun remember(action: AssistantAction) {
        // Actions without a target, other than these four kinds, leave the earlier context and
        // timestamp unchanged.
        if (action.target.isNotBlank() || action.action in setOf("SAY", "MESSAGE", "REMEMBER", "RECALL")) {
            last = action
            at = now()
        }
    }

    fun clear() { last = null }
}
