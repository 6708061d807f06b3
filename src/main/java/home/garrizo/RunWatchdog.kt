/*
 * After a first 1 s wait, checks call health once per second until `localEnd` is set. Each pass
 * feeds the call age and the idle times of both directions to `stalls`, which can raise a user
 * warning. It also ends the call by closing the wire and interrupting audio when a stop or timeout
 * condition holds.
 */
package home.garrizo

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runWatchdog(
    active: Conversations.Active,
    stalls: CallStallWarning,
    began: Long,
    receivedAt: AtomicLong,
    sent: AtomicLong,
    conversations: Conversations,
    udp: UdpVoice?,
    wire: Wire,
    audio: DuplexAudio
) {
    if (!isActive) return
    delay(1_000L)
    while (!active.localEnd) {
        val now = clock()
        // The three arguments are, in milliseconds, the call age, the time since the last receive
        // and the time since the last send.
        if (stalls.observe(now - began, now - receivedAt.get(), now - sent.get())) {
            conversations.warn(active, "Call connection is unstable. Audio may cut out. Try moving closer or connecting both devices to the same Wi-Fi.")
        }
        // Ends the call when it is stopped, silent in either direction for 10 s, or longer than two hours.
        val finished = active.stopped ||
            System.nanoTime() / 1_000_000L - sent.get() > 10_000L ||
            udp?.let { System.nanoTime() / 1_000_000L - receivedAt.get() > 10_000L } == true ||
            System.nanoTime() / 1_000_000L - began > 7_200_000L
        if (finished) {
            wire.close()
            audio.interrupt()
            // It returns right after closing, so the close and interrupt happen only once from
            // here.
            return
        }
        if (!isActive) return
        delay(1_000L)
    }
}
