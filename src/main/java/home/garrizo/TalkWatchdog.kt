/*
 * Checks once a second and ends an outgoing talk when audio progress stalls or the overall
 * deadline passes, whichever comes first.
 */
package home.garrizo

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Five seconds in nanoseconds, compared with System.nanoTime differences.
 */
private const val TALK_PROGRESS_STALL_NANOS = 5_000_000_000L
private const val TALK_WATCHDOG_SCAN_MILLIS = 1_000L

/**
 * Closes all opened talk wires once audio progress stalls or the hard deadline
 * passes, and stops audio if the floor is still owned by this operation.
 */
internal suspend fun Engine.talkWatchdog(
    lastProgressNanos: AtomicLong,
    hardDeadlineNanos: Long,
    opened: CopyOnWriteArrayList<Pair<Wire, Peer>>,
    operation: Long,
) {
    while (coroutineContext.isActive) {
        delay(TALK_WATCHDOG_SCAN_MILLIS)
        val elapsed = System.nanoTime() - lastProgressNanos.get()
        // Example: progress last seen 5.2 s ago is over the 5 s limit, so the wires close even
        // before the deadline.
        if (elapsed <= TALK_PROGRESS_STALL_NANOS && System.nanoTime() <= hardDeadlineNanos) {
            continue
        }
        opened.forEach { runCatching { it.first.close() } }
        // Wires always close, but audio stops only if this operation still holds the floor.
        if (floor.owns(operation)) audio.stop()
        return
    }
}
