/*
 * Holds one household member's public record and converts it to and from JSON. parse reads the
 * fields, checks the name length and the role, and fills in defaults for the optional generation
 * fields. It then builds the Member so that participantId can be checked after its fallback is
 * applied.
 */
package home.garrizo

import org.json.JSONObject

/** Public membership record. */
data class Member(val key: String, val certificate: String, val name: String, val role: String,
    val logicalId: String = "", val membershipGeneration: Long = 1L,
    val generationCertificate: String = "", val registryProtocol: Int = 0) {
    val id get() = Crypto.fingerprint(key)
    /**
     * When logicalId is blank, for example in a record parsed without participantId, the id comes
     * from HouseholdModel.legacyId applied to the key fingerprint and the role.
     */
    val participantId get() = logicalId.ifBlank { HouseholdModel.legacyId(id, role) }

    /**
     * Writes participantId as resolved, so a blank logicalId is written out as its derived value.
     */
    fun json() = JSONObject().put(
        "registryProtocol", registryProtocol).put("membershipGeneration", membershipGeneration
    ).put("generationCertificate", generationCertificate).put(
        "participantId", participantId).put("key", key).put("certificate", certificate).put("name", name).put("role", role)

    companion object {
        fun parse(j: JSONObject): Member {
            val name=j.getString("name"); val role=j.getString("role"); require(name.isNotBlank() && name.length<=60 && role in listOf("PERSONAL","STATION"))
            val key=j.getString("key"); val certificate=j.getString("certificate")
            // A missing membershipGeneration reads as 1 and a missing registryProtocol reads as 0;
            // optString gives an empty string for a missing participantId or
            // generationCertificate.
            val logicalId=j.optString("participantId"); val generation=j.optLong("membershipGeneration",1)
            val credential=j.optString("generationCertificate"); val protocol=j.optInt("registryProtocol",0)
            val member=Member(key,certificate,name,role,logicalId,generation,credential,protocol)
            // The length limit applies to the resolved participantId; the result of
            // Crypto.publicKey is discarded.
            require(member.participantId.length<=200); Crypto.publicKey(member.key); return member
        }
    }
}
