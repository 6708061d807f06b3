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
    fun canonical(p: JSONObject): String = JSONArray().put(p.getString("home")).put(p.getLong("revision")).put(p.getJSONArray("entries")).toString()
    fun validate(p: JSONObject, root: String, old: JSONObject? = null) {
        require(root.isNotBlank() && p.getString("home") == root && p.getLong("revision") > 0 && Crypto.verify(root, canonical(p), p.getString("signature")))
        // Revisions may not go backwards, and a repeated revision must carry identical content.
        old?.let { require(p.getLong("revision") >= it.getLong("revision")); if (p.getLong("revision") == it.getLong("revision")) require(canonical(p) == canonical(it)) }
    }
}
