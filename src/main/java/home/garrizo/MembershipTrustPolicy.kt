/*
 * Decides how far a member record is trusted, given the home key, an optional registry and a
 * pinning flag.
 */
package home.garrizo

import org.json.JSONArray

object MembershipTrustPolicy {
    private const val CREDENTIAL = "GARRIZO_MEMBER_V1"

    fun evaluate(
        root: String,
        member: Member,
        registry: MembershipRegistry?,
        pinned: Boolean
    ): MembershipTrust {
        // singleOrNull gives null when the registry is absent, lacks this id, or lists it more
        // than once; only then does the legacy path run.
        val record = registry?.members?.singleOrNull { it.id == member.id }
        // Once a registry record exists, the result is REGISTRY or REJECTED, and pinning is never
        // consulted. For example, a record at generation 3 against a member at generation 2 gives
        // REJECTED.
        if (record != null) return if (record.state == "ACTIVE" && record.key == member.key &&
            record.generation == member.membershipGeneration) {
            // Generation one is vouched for by the original certificate over the key;
            // later generations by a certificate over the generation credential.
            val signedText = if (record.generation == 1L) {
                member.key
            } else {
                // Above generation one, the signed text is the credential array built from root,
                // member id and generation.
                credential(root, member.id, record.generation)
            }
            val signature = if (record.generation == 1L) {
                member.certificate
            } else {
                member.generationCertificate
            }
            if (Crypto.verify(root, signedText, signature)) MembershipTrust.REGISTRY else MembershipTrust.REJECTED
        } else {
            MembershipTrust.REJECTED
        }
        return when {
            // An empty root skips verification.
            root.isNotEmpty() && Crypto.verify(root, member.key, member.certificate) -> MembershipTrust.LEGACY_SIGNED
            pinned -> MembershipTrust.LEGACY_PINNED
            else -> MembershipTrust.REJECTED
        }
    }

    /**
     * Builds the text that a generation certificate signs: a JSON array of tag, home, id and
     * generation.
     */
    fun credential(home: String, id: String, generation: Long): String =
        JSONArray().put(CREDENTIAL).put(home).put(id).put(generation).toString()
}
