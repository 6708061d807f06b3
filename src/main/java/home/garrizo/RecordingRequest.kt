/*
 * Opens a connection to the peer, sends one motion request with an optional id, and returns the
 * reply; `use` closes the connection on every exit.
 */
package home.garrizo

import org.json.JSONObject

internal suspend fun Engine.recordingRequest(kind: String, peer: Peer, id: String?): JSONObject {
    require(kind in setOf("MOTION_LIST", "MOTION_THUMB", "MOTION_WATCHED"))
    val wire = connect(peer.host, peer.port)
    return wire.use { stream ->
        require(stream.remote.id == peer.member.id)
        val request = JSONObject().put("kind", kind)
        if (id != null) request.put("id", id)
        stream.send(request)
        // The reply must echo the request's kind, or require throws.
        stream.receive(1_048_576).also { response ->
            require(response.getString("kind") == kind)
        }
    }
}
