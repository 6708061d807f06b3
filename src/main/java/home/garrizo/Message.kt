/*
 * Holds one queued message with its audio and delivery state, and converts it to and from JSON.
 * parse rebuilds a message and throws on any missing or out-of-range field, so malformed input
 * fails instead of producing a message.
 */
package home.garrizo

import java.util.UUID

import org.json.JSONObject

/** One queued message. */
data class Message(
    val id: String,
    val sender: String,
    val recipient: String,
    val text: String,
    val audio: String,
    val created: Long,
    val arrival: Boolean,
    val armed: Boolean = false,
    val state: String = "PENDING",
    val motionCount: Int = -1,
) {
    /** An arrival-locked message can be claimed only after motion is seen. */
    fun ready(moving: Boolean) = state == "PENDING" && (!arrival || (armed && moving))

    fun json(): JSONObject = JSONObject()
        .put("", id)
        .put("sender", sender)
        .put("recipient", recipient)
        .put("text", text)
        .put("audio", audio)
        .put("created", created)
        .put("arrival", arrival)
        .put("armed", armed)
        .put("state", state)
        .put("motionCount", motionCount)

    companion object {
        fun parse(j: JSONObject): Message {
            // A missing armed reads as false and a missing motionCount as -1, matching the
            // constructor defaults. The other fields are required and throw when absent.
            val message = Message(
                j.getString(""),
                j.getString("sender"),
                j.getString("recipient"),
                j.getString("text"),
                j.getString("audio"),
                j.getLong("created"),
                j.getBoolean("arrival"),
                j.optBoolean("armed"),
                j.getString("state"),
                j.optInt("motionCount", -1),
            )
            // The result is discarded. The call only rejects, by throwing, an id that is not a
            // UUID string.
            UUID.fromString(message.id)
            require(message.motionCount in -1..1_000_000)
            require(message.text.length <= 4_000)
            // The encoded length is bounded before decoding, so an oversized string is rejected
            // without decoding it.
            require(message.audio.length <= 5_120_000)
            require(message.state in setOf("PENDING", "DELIVERED", "PLAYED"))
            val decodedAudio = Crypto.un64(message.audio)
            // The decoded audio must be at most 3,840,000 bytes and have an even byte count.
            require(decodedAudio.size <= 3_840_000 && decodedAudio.size % 2 == 0)
            return message
        }
    }
}
