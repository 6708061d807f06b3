/*
 * Runs one push-to-talk transmission from connection setup to teardown. Wires to all peers are
 * opened at the same time and kept as (wire, peer) pairs in one list, which is shared by the frame
 * callback, the completion callback and a watchdog coroutine. Capture starts only if tx still owns
 * the floor in CONNECTING both before and after a 200 ms pause. Each frame goes to every live
 * wire. A wire that fails is dropped. The completion callback finishes each wire, reports who
 * received the voice, and releases the floor.
 */
package home.garrizo

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Open a wire to each peer, then stream every captured audio frame to all opened wires while the
 * floor is held.
 */
internal suspend fun Engine.talkRoutine(
    current: List<Peer>,
    tx: Long,
    announcement: Boolean,
    busyIds: Set<String>,
    generation: Long,
) {
    // Peers open in parallel, so setup lasts about as long as the slowest peer; peers for which
    // talkOpened returns null are left out.
    val opened = coroutineScope {
        current.map { peer ->
            async { talkOpened(tx, peer, generation, announcement) }
        }.awaitAll()
    }
        .filterNotNull()
    // This is a copy-on-write list, so the frame callback can remove failed wires while other code
    // iterates without a concurrent-modification error.
    val wires = CopyOnWriteArrayList(opened)

    if (!floor.owns(tx) || floor.state.value.phase != IntercomPhase.CONNECTING || wires.isEmpty()) {
        wires.forEach {
            runCatching { it.first.close() }
            talkStreams.remove(it.first)
        }
        floor.release(tx)
        // The failure message appears only when nothing opened; otherwise the status is left as it
        // was.
        if (wires.isEmpty()) {
            status.value =
                if (announcement) {
                    "Announcement did not start: recipients busy, setup cancelled, or connection failed. See Audio diagnostics."
                } else {
                    "No audio connection. Tap again to retry, or check Audio diagnostics."
                }
        }
        return
    }
    // Peers are marked busy only after setup succeeded, so the early return above has nothing to
    // undo.
    wires.forEach { connections.busy(it.second.member.id, true) }
    delay(200)
    if (!floor.owns(tx) || floor.state.value.phase != IntercomPhase.CONNECTING) {
        // The floor was lost or the phase changed during setup; never capture after this decision.
        wires.forEach {
            runCatching { it.first.close() }
            talkStreams.remove(it.first)
            connections.busy(it.second.member.id, false)
        }
        floor.release(tx)
        return
    }

    // Counts the frames sent; finish is attempted only when this is above zero.
    var frames = 0
    // Time of the last sent frame and the overall deadline for audio, both watched by the watchdog.
    val lastFrameNanos = AtomicLong(System.nanoTime())
    val audioDeadlineNanos = System.nanoTime() + 125_000_000_000L // 125 s
    val watchdog =
        scope.launch {
            while (true) {
                // Polling every 500 ms means a stall is noticed between 10 and 10.5 s after the
                // last frame.
                delay(500)
                val now = System.nanoTime()
                // Timeouts are checked only while TALKING; in other phases the loop keeps polling
                // until it is cancelled.
                if (floor.owns(tx) && floor.state.value.phase == IntercomPhase.TALKING) {
                    val sendTimedOut =
                        now - lastFrameNanos.get() > 10_000_000_000L // 10 s
                    val startupTimedOut = now > audioDeadlineNanos
                    // For example, a last frame at 3 s and a check at 13.5 s give 10.5 s idle, so
                    // every wire is closed and capture stops.
                    if (sendTimedOut || startupTimedOut) {
                        wires.forEach {
                            runCatching { it.first.close() }
                            talkStreams.remove(it.first)
                        }
                        audio.stop()
                        break
                    }
                }
            }
        }

    // In onFrame, check throws before anything is sent if the socket generation is stale or the
    // floor has left TALKING.
    val started =
        audio.start(
            onFrame = { pcm ->
                check(sockets.current(generation) && floor.owns(tx) && floor.state.value.phase == IntercomPhase.TALKING)
                val iterator = wires.iterator()
                while (iterator.hasNext()) {
                    // The iterator walks a snapshot, so wires.remove below is allowed and the
                    // removed wire simply gets no further frames.
                    val entry = iterator.next()
                    val wire = entry.first
                    val peer = entry.second
                    try {
                        PcmTransport.send(wire, pcm)
                        diagnostics.sent()
                    } catch (e: Exception) {
                        diagnostics.error("Send frame", e)
                        wire.close()
                        talkStreams.remove(wire)
                        // A failed peer is recorded only for ordinary talk; for an announcement,
                        // only the diagnostic is logged.
                        if (!announcement) connections.failed(peer.member.id, System.currentTimeMillis())
                        wires.remove(entry)
                    }
                }
                lastFrameNanos.set(System.nanoTime())
                check(wires.isNotEmpty()) { "Destinations disconnected" }
                frames += 1
            },
            onFirstFrame = {
                val ready = floor.beginTransmission(tx)
                if (ready) {
                    diagnostics.event("PTT READY")
                    callSignals.voiceReady()
                }
                ready
            },
        ) { finalPcm ->
            val delivered = mutableListOf<String>()
            try {
                wires.forEach { entry ->
                    val wire = entry.first
                    val peer = entry.second
                    try {
                        // With zero frames sent, no peer counts as delivered and the status
                        // reports that no voice was delivered.
                        if (frames > 0 && PcmTransport.finish(wire)) {
                            // A peer counts as delivered only when its finish is confirmed.
                            delivered += peer.member.name
                        }
                    } catch (e: Exception) {
                        diagnostics.error("Send completion", e)
                        if (!announcement && sockets.current(generation)) {
                            connections.failed(peer.member.id, System.currentTimeMillis())
                        }
                    } finally {
                        // This runs whether finish succeeded, returned false or threw, so every
                        // wire is closed.
                        wire.close()
                        talkStreams.remove(wire)
                    }
                }
            } finally {
                // Every wire is finished before the watchdog is cancelled.
                watchdog.cancel()
                // If another tx now owns the floor, the busy marks, the floor and the status are
                // left untouched.
                if (floor.owns(tx)) {
                    busyIds.forEach { connections.busy(it, false) }
                    floor.release(tx)
                    status.value =
                        if (delivered.isNotEmpty()) "Listening • delivered to ${delivered.joinToString()}" else "No voice delivered. Check Audio diagnostics."
                }
            }
        }
    // If capture never started, all setup is undone; if it started but the floor was lost or is
    // FINISHING, capture is stopped.
    if (!started) {
        wires.forEach {
            runCatching { it.first.close() }
            talkStreams.remove(it.first)
        }
        watchdog.cancel()
        busyIds.forEach { connections.busy(it, false) }
        floor.release(tx)
    } else if (!floor.owns(tx) || floor.state.value.phase == IntercomPhase.FINISHING) {
        // The floor was lost or is finishing while audio started; stop the capture again.
        audio.stop()
    }
}
