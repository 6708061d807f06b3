/*
 * Holds the registry for one Home key and admits only validated replacements that move forward.
 * `accept` is the single path that persists and publishes a registry, and `revoke` and `migrate`
 * build a newly signed revision and route it through `accept`. The synchronized methods serialise
 * changes, and the volatile field lets readers see the latest registry without taking the lock.
 */
package home.garrizo

import java.security.PrivateKey

import org.json.JSONObject

// Stores the signed membership registry and accepts only forward, consistent revisions of it.
public class RegistryRepository(private val home: String, load: () -> String?, private val save: (String) -> Unit) {
    @Volatile
    public var current: MembershipRegistry? = null
        private set
    init {
        // A stored registry that fails to parse or validate throws here, so construction fails.
        current = load()?.let { MembershipRegistry.parse(JSONObject(it)).also { r -> r.validate(home) } }
    }

    @Synchronized
    public fun accept(next: MembershipRegistry): Boolean {
        next.validate(home)
        val prior = current
        if (prior != null) {
            // A resubmitted identical revision is a no-op returning false, while a different body
            // under the same revision is rejected.
            if (next.revision < prior.revision) throw IllegalArgumentException("older registry revision")
            if (next.revision == prior.revision) {
                if (next.canonical() != prior.canonical()) throw IllegalArgumentException("conflicting registry revision")
                return false
            }
            // Each existing member must appear exactly once with no lower generation. A revoked
            // member can become active again only under a higher generation.
            prior.members.forEach { old ->
                val later = next.members.singleOrNull { it.id == old.id }
                if (later == null || later.generation < old.generation) throw IllegalArgumentException("membership generation rollback")
                if (old.state == "REVOKED" &&
                    later.generation <= old.generation && later.state != "REVOKED"
                ) throw IllegalArgumentException("revoked generation restored")
            }
        }
        // Saving comes before publishing, so a failing save leaves `current` unchanged.
        save(next.json().toString())
        current = next
        return true
    }

    @Synchronized
    public fun revoke(authorityKey: PrivateKey, authorityPublic: String, id: String): Boolean {
        require(authorityPublic == home) { "not Home authority" }
        // The member whose id is the fingerprint of the Home key can never be revoked.
        require(id != Crypto.fingerprint(home)) { "cannot revoke Home creator" }
        val prior = current ?: throw IllegalArgumentException("registry not established")
        val member = prior.members.singleOrNull { it.id == id } ?: throw IllegalArgumentException("unknown member")
        if (member.state == "REVOKED") return false
        require(prior.revision < Long.MAX_VALUE)
        return accept(MembershipRegistry.sign(
            home,
            authorityKey,
            prior.revision + 1L,
            prior.members.map { if (it.id == id) it.copy(state = "REVOKED") else it },
        ))
    }

    @Synchronized
    public fun migrate(authorityKey: PrivateKey, authorityPublic: String, candidates: List<Member>): Boolean {
        require(authorityPublic == home) { "not Home authority" }
        val prior = current
        // Additions are candidates that are not yet registered, whose certificate verifies against
        // the Home key, and that are de-duplicated by id. They enter as new members at generation
        // 1.
        val additions = candidates
            .filterNot { candidate -> prior?.members?.any { it.id == candidate.id } == true }
            .filter { Crypto.verify(home, it.key, it.certificate) }
            .distinctBy { it.id }
            .filterNot { candidate -> prior?.members?.any { it.id == candidate.id } == true }
            .map { RegistryMember(it.id, it.key) }
        // Without a prior registry, revision 1 is signed even when there are no additions.
        if (prior != null && additions.isEmpty()) return false
        require(prior == null || prior.revision < Long.MAX_VALUE)
        return accept(MembershipRegistry.sign(
            home,
            authorityKey,
            (prior?.revision ?: 0L) + 1L,
            (prior?.members.orEmpty()) + additions,
        ))
    }
}
