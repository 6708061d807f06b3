/*
 * Validates incoming shared Vision requests and makes the routing choices for the provider mode.
 * parse rejects any request whose id, image or question fails its checks, by throwing. local and
 * choose take the stored mode and decide whether this device answers, or which peer does.
 */
package home.garrizo

import java.util.UUID
import org.json.JSONObject

object VisionShareProtocol {
    fun parse(json: JSONObject): SharedVisionRequest {
        val id = json.getString("")
        // The round trip forces canonical UUID text, ignoring case; a malformed id throws in
        // fromString.
        require(UUID.fromString(id).toString().equals(id, true)) { "Invalid Vision request ID" }
        val image = json.getString("image")
        // The encoded length is capped before decoding, so an oversized payload is refused without
        // allocating its bytes.
        require(image.length in 1..683000) { "Image is too large" }
        val question = json.getString("question")
        require(question.isNotBlank() && question.length <= 1000) { "Invalid camera question" }
        val bytes = Crypto.un64(image)
        // JPEG data starts with the 0xFF 0xD8 marker
        require(bytes.size in 4..<512001 && bytes[0] == 0xff.toByte()
            && bytes[1] == 0xd8.toByte()) { "A bounded camera JPEG is required" }
        return SharedVisionRequest(id, bytes, question)
    }

    fun local(mode: String, hasModel: Boolean): Boolean =
        mode == "phone" || (mode == "auto" && hasModel)

    fun choose(mode: String, availableIds: List<String>): String? =
        if (mode in setOf("auto", "household")) availableIds.sorted().firstOrNull()
        else availableIds.firstOrNull { "peer:$it" == mode }
}
