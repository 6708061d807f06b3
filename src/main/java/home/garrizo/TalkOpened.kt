/*
 * Each opened wire is added to talkStreams, and every path that returns null removes it again.
 */
package home.garrizo

/**
 * Connects to a push-to-talk target and requests a talk session. Returns null
 * when the target is busy or the attempt fails; a wire that was opened is then
 * closed and untracked.
 */
internal suspend fun Engine.talkOpened(
    operation: Long,
    peer: Peer,
    epoch: Long,
    announcement: Boolean,
): Pair<Wire, Peer>? {
    var wire: Wire? = null
    return try {
        // Throws into the catch before any connection is made if this operation no longer owns the
        // floor or the phase has left CONNECTING.
        check(
            floor.owns(operation) &&
                floor.state.value.phase == IntercomPhase.CONNECTING
        )
        wire = connect(peer.host, peer.port, epoch = epoch).also {
            talkStreams += it
        }
        // An identity mismatch throws, and the catch then closes the wire.
        require(wire.remote.id == peer.member.id)
        diagnostics.event("SEND SESSION", peer.member.id.take(8))
        if (!PcmTransport.request(wire, announcement)) {
            status.value = peer.member.name + " is busy. Tap again to retry."
            wire.close()
            talkStreams -= wire
            null
        } else {
            wire to peer
        }
    } catch (failure: Exception) {
        wire?.let {
            runCatching { it.close() }
            talkStreams -= it
        }
        // Failures are reported only while this operation still owns the floor and the epoch is
        // current. Announcement attempts never mark the peer as failed.
        if (floor.owns(operation) && sockets.current(epoch)) {
            if (!announcement) connections.failed(peer.member.id, System.currentTimeMillis())
            diagnostics.error("Send session", failure)
        }
        null
    }
}
