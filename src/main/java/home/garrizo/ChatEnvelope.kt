/*
 * A signed chat message within a home: canonical() builds the exact text that gets signed, json()
 * and parse() convert to and from the wire object, and validate() checks an incoming envelope
 * before it is accepted. conversation() maps a message to a thread key, either the shared group or
 * "peer:" plus the other participant.
 */
package home.garrizo

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

data class ChatEnvelope(
    val id: String,
    val home: String,
    val sender: Member,
    val target: String,
    val text: String,
    val created: Long,
    val announcement: Boolean = false,
    val signature: String = ""
) {
    // The string the signature is computed over; field order is significant.
    fun canonical() = JSONArray()
        .put("GARRIZO_CHAT_1")
        .put(id)
        .put(home)
        .put(sender.id)
        .put(sender.participantId)
        .put(sender.name)
        .put(sender.role)
        .put(sender.certificate)
        .put(sender.membershipGeneration)
        .put(sender.generationCertificate)
        .put(sender.registryProtocol)
        .put(target)
        .put(text)
        .put(created)
        .put(announcement)
        .toString()

    fun json() = JSONObject()
        .put("id", id)
        .put("home", home)
        .put("sender", sender.json())
        .put("target", target)
        .put("text", text)
        .put("created", created)
        .put("announcement", announcement)
        .put("signature", signature)

    /**
     * Example: with selfParticipant "a", a message from "a" to "b" and one from "b" to "a" both
     * map to "peer:b", so both directions share one thread.
     */
    fun conversation(selfParticipant: String) = when {
        target == GROUP -> GROUP
        else -> "peer:" + (if (sender.participantId == selfParticipant) target else sender.participantId)
    }

    /**
     * Returns nothing and throws on the first failed check, from UUID.fromString or require;
     * remote, when given, must share the sender's id. The signature check runs last, over
     * canonical(), so changing any signed field breaks it.
     */
    fun validate(root: String, selfParticipant: String, trusted: (Member) -> Boolean, remote: Member? = null) {
        UUID.fromString(id)
        require(home == root && home.isNotBlank())
        require(text.isNotBlank() && text.length <= 4000 && text.toByteArray().size <= 16000)
        // Accepts timestamps up to one day (86,400,000 ms) ahead of the local clock.
        require(created > 0L && created <= System.currentTimeMillis() + 86_400_000)
        require(target.length in 1..200)
        require(trusted(sender) && (remote?.id ?: sender.id) == sender.id) { "Untrusted chat sender" }
        require(target == GROUP || target == selfParticipant) { "Private message is for another participant" }
        require(!announcement || target == GROUP)
        require(Crypto.verify(sender.key, canonical(), signature)) { "Invalid chat signature" }
    }

    companion object {
        const val GROUP = "household"
        /**
         * announcement falls back to false when absent; every other field is required, and a
         * missing one makes getString or getLong throw.
         */
        fun parse(json: JSONObject) = ChatEnvelope(
            json.getString("id"), json.getString("home"), Member.parse(json.getJSONObject("sender")),
            json.getString("target"), json.getString("text"), json.getLong("created"), json.optBoolean("announcement"),
            json.getString("signature")
        )
    }
}
