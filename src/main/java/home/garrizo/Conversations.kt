/*
 * Runs at most one two-party voice call at a time over a Wire of JSON packets, either placed
 * through call or accepted through incoming. Both paths claim resources through reserve, which
 * records the current Active and publishes its session on state. Both paths end in cleanup, which
 * releases what was claimed and clears state only if that Active is still current. The handshake
 * is INVITE, then ACCEPT, BUSY or DECLINE, then JOIN from the caller, after which stream runs the
 * call's audio until END. answer, mute and end are driven from outside and act on the current
 * Active under the same lock as reserve and cleanup.
 */
package home.garrizo

import java.net.SocketTimeoutException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * ringingTimeoutMs bounds how long an incoming invite waits for the user, and connect opens the
 * Wire for outgoing calls.
 */
internal class Conversations(
    internal val host: ConversationHost,
    private val ringingTimeoutMs: Long = 30_000L,
    private val connect: (Peer) -> Wire
) {
    /**
     * Holds the state of one call. answer is completed once, with the user's choice or false.
     * endSent lets end's closing coroutine wait for the END exchange to finish.
     */
    internal inner class Active(
        val session: ConversationSession,
        val floor: Long,
        var lease: Long?
    ) {
        val answer = CompletableDeferred<Boolean>()
        /**
         * Computed once, so the hint this side sends and the one it compares against the remote's
         * are the same.
         */
        val network = host.networkHint()
        val endSent = CompletableDeferred<Unit>()

        @Volatile var audio: DuplexAudio? = null
        @Volatile var wire: Wire? = null
        @Volatile var udp: UdpVoice? = null
        @Volatile var localEnd = false
        /**
         * Set by end or cleanup. It stops the stream loop and suppresses failure reporting for
         * calls ended on purpose.
         */
        @Volatile var stopped = false
    }

    internal var active: Active? = null
    val state = MutableStateFlow<ConversationSession?>(null)

    @Synchronized
    private fun reserve(session: ConversationSession): Active? {
        // Returns null if a call is active, the floor is refused, or an outgoing call gets no
        // audio lease. In that last case the floor is released first so it is not leaked. Incoming
        // sessions take no lease here; incoming asks for one only after the user accepts.
        if (active != null) return null
        val floor = host.floor.acquire(IntercomPhase.CONNECTING, session.remoteName, emptySet())
            ?: return null
        val audioLease = if (session.state == "INCOMING") null else host.reserveAudio()
        if (session.state != "INCOMING" && audioLease == null) {
            host.floor.release(floor)
            return null
        }
        return Active(session, floor, audioLease).also {
            active = it
            state.value = session
        }
    }

    /**
     * Builds a session with this device as initiator and coordinator, reserves it, then runs the
     * handshake on host.scope. The finally always hands the Active to cleanup, whether the call
     * succeeds, fails or is refused.
     */
    fun call(peer: Peer) {
        if (!host.permission()) {
            host.status("Allow microphone access first."); return
        }
        val session = ConversationSession(
            Crypto.id(),
            setOf(host.self.participantId, peer.member.participantId),
            host.self.participantId,
            host.self.id,
            System.currentTimeMillis(),
            remoteName = peer.member.name
        )
        val reserved = reserve(session)
        if (reserved == null) {
            host.status("Busy with another audio session."); return
        }
        host.scope.launch {
            try {
                host.ring(false)
                val wire = connect(peer)
                reserved.wire = wire
                // If end ran while connect was blocking, this throws. The catch then sees stopped
                // and stays silent, while cleanup closes the new wire.
                check(!reserved.stopped)
                // Rejects a connection whose remote identity differs from the peer that was
                // dialled.
                require(wire.remote.id == peer.member.id)
                // A read that outlasts this raises SocketTimeoutException, which the catch reports
                // as "No answer.".
                wire.socket.soTimeout = 35_000
                if (host.udpAudioEnabled()) {
                    // Any UdpVoice construction failure is swallowed, and the call continues
                    // without UDP.
                    reserved.udp = runCatching { UdpVoice(session.conversationId) }.getOrNull()
                }
                wire.send(ConversationProtocol.packet("CONVERSATION_INVITE", session.conversationId)
                    .put("participants", JSONArray(session.participants.toList()))
                    .put("initiator", session.initiator)
                    .put("coordinatorEndpoint", session.coordinatorEndpoint)
                    .put("createdAt", session.createdAt)
                    .put("audioProtocol", 2)
                    .put("callNetwork", reserved.network.json())
                    .apply { reserved.udp?.let { put("udpVoice", it.offer) } })
                host.event("CONVERSATION_INVITE")
                val reply = wire.receive(16384)
                ConversationProtocol.validate(reply, session.conversationId)
                host.ring(null)
                when (reply.getString("kind")) {
                    "CONVERSATION_ACCEPT" -> {
                        // A callee that does not echo audioProtocol 2 makes require throw, which
                        // ends as "Call failed.".
                        require(reply.optInt("audioProtocol") == 2) { "Update both endpoints to 0.2.1" }
                        warn(reserved, reserved.network.warning(
                            CallNetworkHint.parse(reply.optJSONObject("callNetwork"))))
                        // UDP is kept only if both sides offered it. Otherwise the local UdpVoice
                        // is closed, and JOIN reports false so the callee drops its own.
                        val offer = reply.optJSONObject("udpVoice")
                        reserved.udp?.let { voice ->
                            if (offer != null) voice.configure(wire.socket.inetAddress, offer)
                            else {
                                voice.close()
                                reserved.udp = null
                            }
                        }
                        wire.send(ConversationProtocol.packet(
                            "CONVERSATION_JOIN",
                            session.conversationId
                        ).put("udpVoice", reserved.udp != null))
                        stream(reserved, wire)
                    }
                    "CONVERSATION_BUSY" -> host.status("${peer.member.name} is busy.")
                    else -> host.status(
                        if (reply.optString("reason") == "NO_ANSWER") "No answer."
                        else "Call declined."
                    )
                }
            } catch (exception: Exception) {
                // stopped is true after a local end or cleanup, so only unexpected failures
                // produce an event and a status.
                if (!reserved.stopped) {
                    host.event("CONVERSATION_FAILURE", exception.javaClass.simpleName)
                    host.status(
                        if (exception is SocketTimeoutException) "No answer." else "Call failed."
                    )
                }
            } finally {
                cleanup(reserved)
            }
        }
    }

    @Synchronized
    internal fun warn(active: Active, text: String) {
        // Identity check drops warnings from a call that has already been cleaned up and replaced.
        if (this.active !== active || text.isBlank()) return
        state.value = state.value?.copy(warning = text)
        host.event("CONVERSATION_WARNING", text)
    }

    /**
     * Validates the invite before reserving. UUID.fromString throws on a malformed id. A protocol
     * mismatch is declined without touching the floor.
     */
    suspend fun incoming(wire: Wire, packet: JSONObject) {
        val conversationId = packet.getString("conversationId")
        UUID.fromString(conversationId)
        if (packet.optInt("audioProtocol") != 2) {
            wire.send(ConversationProtocol.packet("CONVERSATION_DECLINE", conversationId)
                .put("reason", "Update both endpoints to 0.2.1"))
            return
        }
        val participants = packet.getJSONArray("participants")
        require(participants.length() in 2..32)
        val ids = (0 until participants.length()).map(participants::getString).toSet()
        // Set equality means duplicates pass the range check but still must collapse to exactly
        // these two ids. For example, ["a","b","a"] has length 3, is in range, and becomes {a,b}.
        require(ids == setOf(host.self.participantId, wire.remote.participantId))
        require(packet.getString("initiator") == wire.remote.participantId)
        require(packet.getString("coordinatorEndpoint") == wire.remote.id)
        val proposed = ConversationSession(
            conversationId,
            ids,
            wire.remote.participantId,
            wire.remote.id,
            packet.getLong("createdAt"),
            "INCOMING",
            wire.remote.name
        )
        val reserved = reserve(proposed)
        if (reserved == null) {
            wire.send(ConversationProtocol.packet("CONVERSATION_BUSY", conversationId)); return
        }
        reserved.wire = wire
        warn(reserved, reserved.network.warning(
            CallNetworkHint.parse(packet.optJSONObject("callNetwork"))))
        var monitor: Job? = null
        var nextRead: Deferred<JSONObject?>? = null
        try {
            host.ring(true)
            host.incomingNotification(wire.remote.name)
            host.event("CONVERSATION_INVITE", "incoming")
            wire.socket.soTimeout = 35_000
            // Only one read is ever in flight on the wire. Its result is shared between the
            // ringing monitor and the later JOIN wait, so a JOIN that arrives early is not lost.
            val pending = host.scope.async(Dispatchers.IO) { wire.receiveOrNull(256) }
            nextRead = pending
            monitor = host.scope.launch {
                try {
                    // A disconnect, an END, or an invalid packet counts as the caller giving up
                    // and completes answer with false. Any other valid packet leaves answer
                    // untouched and stays in pending.
                    val remote = pending.await() ?: run {
                        if (!reserved.answer.isCompleted) reserved.answer.complete(false)
                        return@launch
                    }
                    try {
                        ConversationProtocol.validate(remote, conversationId)
                        if (remote.getString("kind") == "CONVERSATION_END" &&
                            !reserved.answer.isCompleted) reserved.answer.complete(false)
                    } catch (_: Exception) {
                        if (!reserved.answer.isCompleted) reserved.answer.complete(false)
                    }
                } catch (_: Exception) {
                    if (!reserved.answer.isCompleted) reserved.answer.complete(false)
                }
            }
            // null means the timeout expired, which is sent as NO_ANSWER. false means a decline or
            // caller abort. Permission is rechecked because it may have changed while ringing.
            val answered = withTimeoutOrNull(ringingTimeoutMs) { reserved.answer.await() }
            host.ring(null)
            if (answered != true || !host.permission()) {
                wire.send(ConversationProtocol.packet("CONVERSATION_DECLINE", conversationId)
                    .put("reason", if (answered == null) "NO_ANSWER" else "DECLINED"))
                monitor?.cancel()
                // Closing the wire unblocks the read still in flight before it is cancelled.
                if (!pending.isCompleted) { wire.close(); pending.cancel() }
                return
            }
            // The audio lease is taken only now. If the lease is refused, the caller gets BUSY,
            // and cleanup releases only a non-null lease.
            reserved.lease = host.reserveAudio()
            if (reserved.lease == null) {
                wire.send(ConversationProtocol.packet("CONVERSATION_BUSY", conversationId))
                monitor?.cancel()
                if (!pending.isCompleted) { wire.close(); pending.cancel() }
                return
            }
            if (host.udpAudioEnabled() && packet.optJSONObject("udpVoice") != null) {
                // UDP is used only when it is enabled locally and the caller offered it. If
                // configure fails, the new UdpVoice is closed and runCatching yields null.
                reserved.udp = runCatching {
                    UdpVoice(conversationId).also {
                        try { it.configure(wire.socket.inetAddress, packet.getJSONObject("udpVoice")) }
                        catch (error: Exception) { it.close(); throw error }
                    }
                }.getOrNull()
            }
            wire.send(ConversationProtocol.packet("CONVERSATION_ACCEPT", conversationId)
                .put("audioProtocol", 2)
                .put("callNetwork", reserved.network.json())
                .apply { reserved.udp?.let { put("udpVoice", it.offer) } })
            // The caller must JOIN within 5 s. withTimeout throws on expiry, and the catch below
            // handles it like any failure.
            wire.socket.soTimeout = 5_000
            val join = withTimeout(5_000) { pending.await() }
                ?: error("Caller disconnected")
            ConversationProtocol.validate(join, conversationId)
            require(join.getString("kind") == "CONVERSATION_JOIN")
            // The caller's JOIN flag decides whether UDP stays. A missing flag reads as false.
            if (!join.optBoolean("udpVoice")) {
                reserved.udp?.close()
                reserved.udp = null
            }
            monitor?.cancel()
            if (!pending.isCompleted) { wire.close(); pending.cancel() }
            stream(reserved, wire)
        } catch (exception: Exception) {
            monitor?.cancel()
            // Same unblocking as above, for failures that happen while the shared read is still
            // pending.
            if (nextRead?.isCompleted == false) {
                wire.close()
                nextRead.cancel()
            }
            if (!reserved.stopped) host.event("CONVERSATION_FAILURE", exception.javaClass.simpleName)
        } finally {
            cleanup(reserved)
        }
    }

    /**
     * Acts only while the session is INCOMING. A second complete on answer has no effect, so late
     * or repeated taps are harmless.
     */
    @Synchronized fun answer(accept: Boolean) {
        val current = state.value ?: return
        if (current.state != "INCOMING") return
        state.value = current.copy(state = if (accept) "CONNECTING" else "DECLINING")
        host.ring(null)
        active?.answer?.complete(accept)
    }

    /**
     * Toggles the audio's muted flag and mirrors it into state. Does nothing when no audio is
     * attached.
     */
    @Synchronized fun mute() {
        active?.audio?.let {
            it.muted.set(!it.muted.get())
            state.value = state.value?.copy(muted = it.muted.get())
        }
    }

    /**
     * Marks the call stopped and releases a ringing wait with false. On IO it tries to send END
     * within 2 s, then waits up to 1 s for one reply packet. A second coroutine closes the wire
     * once endSent completes, or after 3 s at most. Closing unblocks the handshake or stream
     * coroutine, whose finally runs cleanup.
     */
    @Synchronized fun end() {
        host.ring(null)
        active?.let { current ->
            current.localEnd = true
            current.stopped = true
            if (!current.answer.isCompleted) current.answer.complete(false)
            current.audio?.interrupt()
            current.wire?.let { wire ->
                host.scope.launch(Dispatchers.IO) {
                    try {
                        val sent = withTimeoutOrNull(2_000) {
                            runCatching {
                                wire.send(ConversationProtocol.packet(
                                    "CONVERSATION_END",
                                    current.session.conversationId
                                ))
                            }.isSuccess
                        } == true
                        // If send hangs past 2 s, sent is false, and the finally still completes
                        // endSent so the closer does not wait the full 3 s.
                        if (sent) {
                            runCatching {
                                wire.socket.soTimeout = 1_000
                                wire.receiveOrNull(256)
                            }
                        }
                    } finally {
                        current.endSent.complete(Unit)
                    }
                }
                host.scope.launch(Dispatchers.Default) {
                    withTimeoutOrNull(3_000) { current.endSent.await() }
                    wire.close()
                }
            }
        }
    }

    /**
     * Suspends while ConversationsStream runs the call on IO, until an END, a failure or a stop. A
     * packet for another conversation makes validate throw, and that failure propagates to the
     * caller's catch.
     */
    private suspend fun stream(active: Active, wire: Wire) {
        withContext(Dispatchers.IO) { ConversationsStream(active, this@Conversations, wire)(this) }
    }

    /**
     * Each close is wrapped in runCatching so a failing close cannot skip releasing the floor or
     * the lease.
     */
    @Synchronized private fun cleanup(active: Active) {
        host.ring(null)
        active.stopped = true
        runCatching { active.wire?.close() }
        runCatching { active.udp?.close() }
        runCatching { active.audio?.close() }
        host.floor.release(active.floor)
        active.lease?.let(host::releaseAudio)
        // A stale Active must not clear the state of a newer call, so the reset happens only for
        // the current one.
        if (this.active === active) {
            this.active = null
            state.value = null
            host.clearNotification()
        }
        host.event("CONVERSATION_ENDED")
    }
}
