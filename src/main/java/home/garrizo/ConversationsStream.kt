/*
 * Runs one live call over an already-connected wire. It first agrees with the peer whether voice
 * goes over UDP or stays on TCP, starts the audio hardware and marks the state CONNECTED, then
 * launches coroutines for capture, sending, playback, UDP receive, keepalive, the stall watchdog
 * and diagnostic logging. The calling coroutine itself reads control frames and TCP audio until an
 * END or LEAVE frame, a failure, or a stop without a local end. Shutdown always runs in one order:
 * end locally if needed, close the wire and UDP socket, interrupt audio, clean up under
 * NonCancellable, then rethrow any failure.
 */
package home.garrizo

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal class ConversationsStream(
    private val active: Conversations.Active,
    private val conversations: Conversations,
    private val wire: Wire,
) {
    /**
     * Suspends for the whole call. Failures in negotiation or audio start happen before any worker
     * is launched and propagate directly. Failures in the read loop, including cancellation, are
     * rethrown only after cleanup.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        check(!active.stopped)
        conversations.host.ring(null)
        if (active.udp != null) {
            // A probe that throws counts as not ready.
            val ready = runCatching { active.udp!!.probe() }.getOrDefault(false)
            wire.send(ConversationProtocol.packet("CONVERSATION_TRANSPORT", active.session.conversationId).put("udpReady", ready))
            val response = wire.receive(4096).also { frame -> ConversationProtocol.validate(frame, active.session.conversationId) }
            require(response.getString("kind") == "CONVERSATION_TRANSPORT")
            // UDP is kept only when both sides reported ready. Otherwise it is closed and cleared,
            // so every later check of active.udp or udpSocket selects TCP.
            if (!ready || !response.getBoolean("udpReady")) {
                active.udp?.close()
                active.udp = null
            }
        }
        conversations.host.event("CONVERSATION_TRANSPORT", if (active.udp != null) "encrypted_udp" else "tcp")
        val audio = conversations.host.hardware { conversations.end() }
        active.audio = audio
        audio.start()
        // The stop flag is checked again because a stop can happen while the hardware is starting.
        check(!active.stopped)
        // A peer that stays silent for 10 s makes a blocking read fail, which ends the call
        // through the failure path.
        wire.socket.soTimeout = 10_000
        synchronized(conversations) {
            // The state is updated only if this call is still the active one, so a newer call's
            // state is never overwritten.
            if (conversations.active === active) conversations.state.value = conversations.state.value?.copy(state = "CONNECTED")
        }
        conversations.host.event("CONVERSATION_CONNECTED")
        val audioRoute = ConversationAudioRoute(active.session, conversations.host.self, wire.remote)
        // Long.MIN_VALUE means no frame is expected yet; the value is shared with the sender.
        val expectedFrame = Ref.LongRef().apply { element = Long.MIN_VALUE }
        val outbound = LiveAudioQueue(::clock)
        val inbound = LiveAudioQueue(::clock)
        val quality = CallQuality()
        val diagnostics = Channel<Pair<String, String>>(capacity = 32)
        val diagnosticWriter = scope.launch(Dispatchers.Default) { logEvents(diagnostics, conversations) }
        wire.socket.tcpNoDelay = true
        wire.socket.sendBufferSize = 4096
        wire.socket.receiveBufferSize = 8192
        log(diagnostics, "CONVERSATION_AUDIO_BUFFERS", "tcpNoDelay=${wire.socket.tcpNoDelay} sendBytes=${wire.socket.sendBufferSize} receiveBytes=${wire.socket.receiveBufferSize} queueFrames=6 queueAgeMs=120")
        // Timestamps are milliseconds from the monotonic nanoTime clock and match clock(). Both
        // the remote and local audio times start at call start, so the watchdog measures stalls
        // from there.
        val callStart = System.nanoTime() / 1_000_000
        val lastLocalAudio = AtomicLong(callStart)
        val udpSocket = active.udp
        val lastRemoteAudio = AtomicLong(callStart)
        val udpKeepalive = udpSocket?.let { scope.launch(Dispatchers.IO) { keepAlive(active, wire, it, audio) } }
        val stallWarning = CallStallWarning()
        val stallWatchdog = scope.launch(Dispatchers.Default) {
            runWatchdog(active, stallWarning, callStart, lastRemoteAudio, lastLocalAudio, conversations, udpSocket, wire, audio)
        }
        val capture = scope.launch(Dispatchers.IO) { captureAudio(active, audio, outbound, conversations, wire) }
        val sender = scope.launch(Dispatchers.IO) { runCaptureSender(active, outbound, udpSocket, lastLocalAudio, expectedFrame, audioRoute, conversations, wire, audio, diagnostics) }
        val playoutGate = UdpPlayoutGate(::clock)
        val player = scope.launch(Dispatchers.IO) { playAudio(active, udpSocket, playoutGate, inbound, quality, audio, wire, diagnostics) }
        val udpReceiver = udpSocket?.let { scope.launch(Dispatchers.IO) { runUdpReceiver(active, it, lastRemoteAudio, quality, inbound, audio, wire, diagnostics) } }
        var closeReason: Throwable? = null
        // Starting at MAX_VALUE makes the first timed frame the baseline, with excess transit 0.
        var minimumTransitMs = Long.MAX_VALUE
        // MIN_VALUE makes due() true on the first check.
        var lastSelfDropDiagnostic = Long.MIN_VALUE
        var transitDrops = 0L
        var lastTransitDiagnostic = Long.MIN_VALUE
        try {
            // After a local end the loop keeps reading until the peer's END or LEAVE arrives.
            while (!active.stopped || active.localEnd) {
                val frame = wire.receive(16_384)
                ConversationProtocol.validate(frame, active.session.conversationId)
                when (frame.getString("kind")) {
                    "CONVERSATION_AUDIO" -> {
                        // TCP audio after UDP was agreed aborts the call through the failure path.
                        require(udpSocket == null) { "TCP voice after UDP negotiation" }
                        val receivedAt = System.nanoTime() / 1_000_000
                        lastRemoteAudio.set(receivedAt)
                        val detailedDiagnostics = conversations.host.detailedAudioDiagnostics()
                        val diagnosticsDue = detailedDiagnostics && due(lastTransitDiagnostic, receivedAt)
                        val context = if (diagnosticsDue) audioRoute.metadata(frame) else ""
                        val captureTime = frame.optLong("captureTimeMs", -1)
                        val excessTransit = if (captureTime >= 0) {
                            val transit = receivedAt - captureTime
                            // Transit above the smallest one seen so far; the peers' clocks need not agree.
                            minimumTransitMs = min(minimumTransitMs, transit)
                            transit - minimumTransitMs
                        } else 0L
                        if (diagnosticsDue) {
                            diagnostics.trySend("CONVERSATION_AUDIO_RECEIVE" to "$context receiveTimeMs=$receivedAt excessTransitMs=$excessTransit transitDrops=$transitDrops")
                            lastTransitDiagnostic = receivedAt
                        }
                        val remoteEndpoint = frame.optString("originEndpointId")
                        // Frames that carry this endpoint's own id are not counted in call
                        // quality.
                        if (remoteEndpoint != conversations.host.self.id) {
                            quality.received(frame.getLong("frameSequence"), excessTransit)
                        }
                        val pcm = try {
                            audioRoute.playback(frame)
                        } catch (failure: Exception) {
                            diagnostics.trySend("CONVERSATION_AUDIO_ROUTING_ERROR" to audioRoute.metadata(frame))
                            throw failure
                        }
                        if (pcm != null) {
                            // Example: the first frame has transit 150 ms, which sets the minimum.
                            // A later frame with transit 450 ms has excess 300, which exceeds 250,
                            // so it is counted and dropped.
                            val lateFrame = excessTransit > 250L
                            // Frames that arrive more than 250 ms late are dropped instead of played.
                            if (lateFrame) {
                                transitDrops += 1L
                                quality.transitDrop()
                            } else {
                                inbound.offer(LiveAudioFrame(pcm, receivedAt, frame.getLong("frameSequence"), context, diagnosticsDue))
                            }
                        } else if (due(lastSelfDropDiagnostic, receivedAt)) {
                            lastSelfDropDiagnostic = receivedAt
                            diagnostics.trySend("CONVERSATION_AUDIO_SELF_FRAME_DROPPED" to context)
                        }
                    }
                    "CONVERSATION_KEEPALIVE" -> require(udpSocket != null)
                    "CONVERSATION_END", "CONVERSATION_LEAVE" -> {
                        // Setting stopped here keeps the loop from restarting, even after a local
                        // end.
                        active.stopped = true
                        conversations.host.status("Call ended.")
                        break
                    }
                    else -> error("Unexpected conversation frame")
                }
            }
        } catch (failure: Exception) {
            // When the call was already stopped, a read failure is usually the result of the stop
            // itself, so no disconnect is reported.
            if (!active.stopped) {
                conversations.host.event("CONVERSATION_FAILURE", failure.javaClass.simpleName)
                conversations.host.status("Call disconnected. The connection was lost or unstable. Try connecting both devices to the same Wi-Fi.")
            }
            closeReason = failure
        } catch (failure: Throwable) {
            closeReason = failure
        }
        // End handling runs NonCancellable so it completes even if this coroutine is being
        // cancelled.
        if (active.localEnd) withContext(NonCancellable) { endLocal(active) }
        active.stopped = true
        wire.close()
        udpSocket?.close()
        audio.interrupt()
        withContext(NonCancellable) {
            stopStream(capture, sender, player, stallWatchdog, udpReceiver, udpKeepalive, diagnostics, diagnosticWriter, conversations, quality, inbound, outbound, audio)
        }
        // The original failure, including cancellation, reaches the caller only after every
        // resource is released.
        closeReason?.let { throw it }
    }

    /**
     * Ends a call this side stopped: END goes out while up to 300 ms are given for it, then the
     * wire closes 250 ms later, which also unblocks a send that hangs.
     */
    private suspend fun endLocal(active: Conversations.Active) = coroutineScope {
        launch(Dispatchers.IO) { endSendAndShutdown(wire, active) }
        awaitEndOrTimeout(active)
        endCloseAfterDelay(wire)
    }
}

internal fun clock(): Long = System.nanoTime() / 1_000_000

/**
 * trySend fails instead of suspending when the 32-slot channel is full, so logging never
 * blocks the call path.
 */
internal fun log(logs: Channel<Pair<String, String>>, kind: String, message: String) {
    logs.trySend(kind to message)
}

internal fun due(previous: Long, now: Long): Boolean =
    previous == Long.MIN_VALUE || now - previous >= 5_000
