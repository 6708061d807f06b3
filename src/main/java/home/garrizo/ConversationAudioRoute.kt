/*
 * Turns local PCM frames into JSON packets for one local–remote pair in a conversation, and checks
 * incoming packets from the other side before handing their PCM to playback. Outgoing frames carry
 * a counter starting at 0. Incoming frames must arrive with consecutive sequence numbers starting
 * at 0.
 */
package home.garrizo

import org.json.JSONObject

class ConversationAudioRoute(
    private val session: ConversationSession,
    private val local: Member,
    private val remote: Member,
) {
    private var sent = 0L
    /**
     * Starting at -1 means the first accepted frame must carry sequence 0.
     */
    private var received = -1L

    init {
        // Both members must be distinct and both must be session participants, or construction
        // throws.
        require(local.id != remote.id)
        require(
            session.participants.contains(local.participantId) &&
                session.participants.contains(remote.participantId),
        )
    }

    fun frame(pcm: ByteArray): JSONObject {
        require(pcm.size in 2..1280 && pcm.size % 2 == 0)
        return ConversationProtocol.packet("CONVERSATION_AUDIO", session.conversationId)
            .put("originEndpointId", local.id)
            .put("destinationEndpointId", remote.id)
            .put("originParticipantId", local.participantId)
            .put("frameSequence", sent++)
            .put("coordinatorEndpointId", session.coordinatorEndpoint)
            .put("pcm", Crypto.b64(pcm))
    }

    fun playback(packet: JSONObject): ByteArray? {
        ConversationProtocol.validate(packet, session.conversationId)
        require(packet.getString("kind") == "CONVERSATION_AUDIO")
        // Packets from the local endpoint return null instead of failing the checks below.
        if (packet.getString("originEndpointId") == local.id) return null
        require(packet.getString("originEndpointId") == remote.id)
        require(packet.getString("destinationEndpointId") == local.id)
        require(packet.getString("originParticipantId") == remote.participantId)
        require(packet.getString("coordinatorEndpointId") == session.coordinatorEndpoint)
        val sequence = packet.getLong("frameSequence")
        // Ordering is strict: after frame 4 only 5 is accepted, and a gap or repeat throws while
        // received stays at 4.
        require(sequence == received + 1)
        val pcm = Crypto.un64(packet.getString("pcm"))
        require(pcm.size in 2..1280 && pcm.size % 2 == 0)
        received = sequence
        return pcm
    }

    /**
     * Uses opt accessors so logging works on malformed packets; a missing sequence shows as -1.
     */
    fun metadata(packet: JSONObject): String =
        "conversationId=${session.conversationId} " +
            "originEndpointId=${packet.optString("originEndpointId")} " +
            "destinationEndpointId=${packet.optString("destinationEndpointId")} " +
            "localEndpointId=${local.id} frameSequence=${packet.optLong("frameSequence", -1)}"
}
