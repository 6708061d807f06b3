/*
 * Represents a signed, revisioned member list for one home and moves it to and from a canonical
 * JSON payload. canonical builds an array of tag, home, revision and member tuples sorted by id,
 * so the signed text does not depend on list order. sign builds an unsigned copy, signs its
 * canonical text and validates the result. parse rebuilds a registry from payload and signature
 * and rejects any payload that differs from its own canonical form. parse does not check the
 * signature, so validate must run before a parsed registry is trusted.
 */
package home.garrizo

import java.security.PrivateKey

import org.json.JSONArray
import org.json.JSONObject

/** Offline signed membership snapshot. The whole canonical payload is signed by the
 *  home key, which must belong to an active member of the registry. */
data class MembershipRegistry(
    val home: String,
    val revision: Long,
    val members: List<RegistryMember>,
    val signature: String
) {
    fun canonical(): String {
        val root = JSONArray().put("GARRIZO_MEMBERSHIP_V1").put(home).put(revision)
        val records = JSONArray()
        // Sorting by id makes two registries holding the same members in different order yield
        // identical text and therefore the same signature.
        members.sortedBy { it.id }.forEach {
            records.put(JSONArray().put(it.id).put(it.key).put(it.generation).put(it.state))
        }
        return root.put(records).toString()
    }

    /**
     * The payload is kept as a string rather than nested JSON, so parse can compare it exactly
     * against canonical().
     */
    fun json() = JSONObject().put("payload", canonical()).put("signature", signature)

    fun validate(expectedHome: String) {
        // Revision must be at least 1, and the member count must be between 1 and 256.
        require(home == expectedHome && revision > 0 && members.size in 1..256) { "registry home/revision/size" }
        require(members.map { it.id }.distinct().size == members.size) { "duplicate registry identity" }
        members.forEach {
            require(it.id == Crypto.fingerprint(it.key) && it.generation > 0 &&
                it.state in setOf("ACTIVE", "REVOKED")) { "registry member binding/state" }
            Crypto.publicKey(it.key)
        }
        require(members.any { it.key == home && it.state == "ACTIVE" }) { "registry authority absent" }
        // Verification runs last, over canonical() recomputed from the fields, with home as the
        // verifying key.
        require(Crypto.verify(home, canonical(), signature)) { "registry signature" }
    }

    companion object {
        const val CAPABILITY = 1
        fun sign(home: String, key: PrivateKey, revision: Long, members: List<RegistryMember>) =
            MembershipRegistry(home, revision, members, "").let {
                it.copy(signature = Crypto.sign(key, it.canonical()))
            }.also { it.validate(home) }

        fun parse(j: JSONObject): MembershipRegistry {
            // Any extra or missing top-level key is rejected.
            require(j.keys().asSequence().toSet() == setOf("payload", "signature"))
            val payload = j.getString("payload"); require(payload.length <= 128 * 1024)
            val root = JSONArray(payload); require(root.length() == 4 && root.getString(0) == "GARRIZO_MEMBERSHIP_V1")
            val records = root.getJSONArray(3); require(records.length() in 1..256)
            val registry = MembershipRegistry(root.getString(1), root.getLong(2),
                (0 until records.length()).map { i ->
                    val r = records.getJSONArray(i); require(r.length() == 4)
                    RegistryMember(r.getString(0), r.getString(1), r.getLong(2), r.getString(3))
                }, j.getString("signature"))
            // Re-serialising and comparing rejects reordered members, extra whitespace or other
            // encodings that would parse to the same registry.
            require(payload == registry.canonical()) { "noncanonical registry" }
            return registry
        }
    }
}
