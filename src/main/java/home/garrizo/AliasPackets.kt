/*
 * Builds and checks signed alias packets that carry a home, a revision and an entries array.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject

object AliasPackets {
    /**
     * The signed bytes are a JSON array of home, revision and entries, so any change to those
     * three fields breaks the signature.
     */
    fun canonical(packet: JSONObject): String = JSONArray().put(packet.getString("home")).put(packet.getLong("revision")).put(packet.getJSONArray("entries")).toString()
    fun validate(packet: JSONObject, root: String, old: JSONObject? = null) {
        require(root.isNotBlank() && packet.getString("home") == root && packet.getLong("revision") > 0 && Crypto.verify(root, canonical(packet), packet.getString("signature")))
        // Revisions may not go backwards, and a repeated revision must carry identical content.
        old?.let { require(packet.getLong("revision") >= it.getLong("revision")); if (packet.getLong("revision") == it.getLong("revision")) require(canonical(packet) == canonical(it)) }
    }
}
