/*
 * Builds and checks conversation control packets, which are JSON objects holding a kind from a
 * fixed set and a conversation id.
 */
package home.garrizo

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

object ConversationProtocol {
    const val INVITE = "CONVERSATION_INVITE"
    val kinds = setOf(INVITE, "CONVERSATION_ACCEPT", "CONVERSATION_DECLINE", "CONVERSATION_BUSY", "CONVERSATION_JOIN", "CONVERSATION_LEAVE", "CONVERSATION_END", "CONVERSATION_AUDIO", "CONVERSATION_TRANSPORT", "CONVERSATION_KEEPALIVE")
    fun packet(kind: String, id: String): JSONObject {
        val packet = JSONObject().put("kind", kind).put("conversationId", id)
        // An unknown kind or a non-UUID id throws IllegalArgumentException, so no unchecked packet
        // is returned.
        require(kind in kinds)
        // Rejects ids that are not valid UUIDs
        UUID.fromString(id)
        return packet
    }
    @Throws(JSONException::class)
    fun validate(packet: JSONObject, id: String) {
        // A missing key throws JSONException from getString, while a foreign id or unknown kind
        // fails require.
        require(packet.getString("conversationId") == id && packet.getString("kind") in kinds)
    }
}
