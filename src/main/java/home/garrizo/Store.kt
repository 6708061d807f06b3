/*
 * Keeps one device's home membership state. An EC signing key pair lives in the Android keystore,
 * and the profile, home, peer and message records live in a private SharedPreferences file,
 * written with blocking commits. Creating a home fills certificate, homeName and root. When root
 * equals the device's own public key, this device is the creator. A membership registry repository
 * is built lazily from root, and every migrate, accept or revoke goes through it and then rewrites
 * the status flow. Peer reads drop members the registry marks revoked, and message reads prune
 * through MessageRetention.
 */
package home.garrizo

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

class Store(context: Context): Identity {
    private val prefs = context.getSharedPreferences("home", Context.MODE_PRIVATE)
    private val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * The alias check means a later Store on the same device reuses the existing pair, so
     * publicKey and every participantId derived from it stay stable across launches.
     */
    init {
        // The device identity key pair lives in the Android keystore and is created on first use.
        if (!ks.containsAlias("garrizo-identity")) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                // The key may only sign and verify, with SHA-256 as its sole digest, so signatures
                // over it must use SHA-256.
                initialize(KeyGenParameterSpec.Builder("garrizo-identity", KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256).build()); generateKeyPair()
            }
        }
    }
    /**
     * Read from the keystore on every access instead of being cached.
     */
    override val privateKey: PrivateKey get() = ks.getKey("garrizo-identity", null) as PrivateKey
    /**
     * Encoded public key taken from the certificate the keystore attaches to the pair; this string
     * is compared with root to decide creator status.
     */
    val publicKey: String get() = Crypto.b64(ks.getCertificate("garrizo-identity").publicKey.encoded)
    /**
     * An empty root means no home is joined, and registry() then returns null.
     */
    var root: String get() = prefs.getString("root", "")!!; set(v) { prefs.edit().putString("root", v).commit() }
    var homeName: String get() = prefs.getString("homeName", "")!!; set(v) { prefs.edit().putString("homeName", v).commit() }
    var certificate: String get() = prefs.getString("certificate", "")!!; set(v) { prefs.edit().putString("certificate", v).commit() }
    var name: String get() = prefs.getString("name", "My device")!!; set(v) { prefs.edit().putString("name", v).commit() }
    var role: String get() = prefs.getString("role", "PERSONAL")!!; set(v) { prefs.edit().putString("role", v).commit() }
    var backgroundAvailability: String
        get() = prefs.getString("backgroundAvailability", "FOREGROUND_ONLY")!!
        set(value) {
            // Any other value throws IllegalArgumentException before anything is written.
            require(value in setOf("ALWAYS", "FOREGROUND_ONLY"))
            prefs.edit().putString("backgroundAvailability", value).commit()
        }
    // Participant id is derived once per role and then persisted.
    val participantId: String get() {
        // The key includes the role, so each role gets its own id, computed from the key
        // fingerprint on first read; switching PERSONAL to another role and back returns the first
        // stored id.
        val key = "participantId-${role}"
        return prefs.getString(key, null) ?: HouseholdModel.legacyId(Crypto.fingerprint(publicKey), role).also {
            // The write must succeed before the id is returned, so an id that was never persisted
            // is never handed out.
            check(prefs.edit().putString(key, it).commit())
        }
    }
    var presence: String get() = prefs.getString("presence", "AUTO")!!; set(v) { prefs.edit().putString("presence", v).commit() }
    var houseOverride: String get() = prefs.getString("override", "AUTO")!!; set(v) { prefs.edit().putString("override", v).commit() }
    var needsProfile: Boolean get() = prefs.getBoolean("needsProfile", false); set(v) { prefs.edit().putBoolean("needsProfile", v).commit() }
    /** A personal phone's opt-in to the talk screen (TalkScreenPreference); stations always show it. */
    var talkScreen: Boolean get() = prefs.getBoolean("talkScreen", false); set(v) { prefs.edit().putBoolean("talkScreen", v).commit() }

    /**
     * Rebuilt from the stored values on each access, with generation fixed at 1.
     */
    override val self get() = Member(publicKey, certificate, name, role, participantId, membershipGeneration = 1)
    fun create(home: String) {
        // Each of the three setters commits on its own.
        Household.create(home, publicKey, privateKey).also { certificate = it.certificate; homeName = it.name; root = it.root }
    }
    val membershipStatus = MutableStateFlow("Registry supported: yes • awaiting Home authority")
    private var registryHome: String = ""
    private var registryRepository: RegistryRepository? = null
    // Rebuilds the repository whenever the home root changes; its state is stored per root fingerprint.
    @Synchronized private fun registry(): RegistryRepository? {
        if (root.isEmpty()) return null
        // After leaveHome or a switch of home, root differs, so a fresh repository is made with a
        // new prefs key, while the old state stays under the old fingerprint.
        if (registryHome != root || registryRepository == null) {
            val key = "membership-registry:${Crypto.fingerprint(root)}"
            // The two lambdas read and write the repository's serialized state, and a failed write
            // throws.
            registryRepository = RegistryRepository(root, { prefs.getString(key, null) }, { check(prefs.edit().putString(key, it).commit()) })
            registryHome = root
        }
        return registryRepository
    }
    @Synchronized fun refreshMembership(candidate: Member? = null) {
        val repository = registry() ?: return
        // Only the creator migrates. With a candidate the list is self plus that candidate;
        // without one it is self plus every stored peer that is not revoked.
        if (root == publicKey) repository.migrate(privateKey, publicKey, candidate?.let { listOf(self, it) } ?: listOf(self) + peers().map { it.member })
        membershipSummary()
    }
    @Synchronized private fun membershipSummary() {
        val repository = registry(); val current = repository?.current
        val own = current?.members?.firstOrNull { it.id == self.id }
        // Shows "pending" and valid false when no registry state exists, and "legacy 1" when this
        // device is absent from the members.
        membershipStatus.value = "Registry supported: yes • revision: ${current?.revision ?: "pending"} • valid: ${current != null}\nMembers: ${current?.members?.size ?: 0} • this device: ${self.id.take(12)} • generation: ${own?.generation ?: "legacy 1"}\nCreator: ${root == publicKey} • Active: ${current?.members?.count { it.state == "ACTIVE" } ?: 0} • Revoked: ${current?.members?.count { it.state == "REVOKED" } ?: 0}"
    }
    @Synchronized fun membershipPacket(): JSONObject? = registry()?.current?.json()
    @Synchronized fun reconcileMembership(packet: JSONObject): Boolean {
        val repository = registry() ?: return false
        // The summary is refreshed whether or not the packet was accepted.
        return repository.accept(MembershipRegistry.parse(packet)).also { membershipSummary() }
    }
    @Synchronized fun revokedMemberIds(): Set<String> = registry()?.current?.members?.filter { it.state == "REVOKED" }?.map { it.id }?.toSet() ?: emptySet()
    // Only the creator may revoke, and only another member that is still active.
    @Synchronized fun canRevokeMember(id: String): Boolean =
        root == publicKey && id != self.id && registry()?.current?.members?.any { it.id == id && it.state == "ACTIVE" } == true
    @Synchronized fun revokeMember(id: String): Boolean {
        // After this passes, registry() is known to be non-null, because canRevokeMember returned
        // true only when a registry existed.
        require(canRevokeMember(id)) { "Creator may remove another active registry member only" }
        return registry()!!.revoke(privateKey, publicKey, id).also { membershipSummary() }
    }
    override fun trusted(member: Member): Boolean {
        // A local match needs id, key and certificate all equal, so a peer whose certificate
        // changed is not matched.
        val locallyTrusted = peers().any { it.member.id == member.id && it.member.key == member.key && it.member.certificate == member.certificate }
        // Any outcome other than REJECTED is accepted.
        return MembershipTrustPolicy.evaluate(root, member, registry()?.current, locallyTrusted) != MembershipTrust.REJECTED
    }
    /**
     * The new peer is appended last and distinctBy keeps the first entry per id, so an existing
     * record with that id is kept unchanged.
     */
    fun trust(member: Member) { savePeers((storedPeers() + Peer(member)).distinctBy { it.member.id }) }
    /**
     * Keeps the identity key, participant ids, messages, received ids and registry state.
     */
    fun leaveHome() { prefs.edit().remove("root").remove("homeName").remove("certificate").remove("peers").putBoolean("needsProfile", false).commit() }
    fun wasReceived(id: String) = prefs.getStringSet("received", emptySet())!!.contains(id)
    /**
     * Copies the stored set before adding, because the set returned by getStringSet must not be
     * changed in place.
     */
    fun markReceived(id: String) { prefs.edit().putStringSet("received", prefs.getStringSet("received", emptySet())!!.toSet() + id).commit() }
    fun readArray(key: String): JSONArray = JSONArray(prefs.getString(key, "[]"))
    fun writeArray(key: String, array: JSONArray) { check(prefs.edit().putString(key, array.toString()).commit()) }
    /**
     * Missing host, port, seen and presence become "", 0, 0 and "AUTO". Revoked members are hidden
     * on every read but remain stored.
     */
    fun peers(): List<Peer> = storedPeers().filter { it.member.id !in revokedMemberIds() }
    fun storedPeers(): List<Peer> = readArray("peers").let { a -> (0 until a.length()).map { val o = a.getJSONObject(it); Peer(Member.parse(o.getJSONObject("member")), o.optString("host", ""), o.optInt("port", 0), o.optLong("seen"), o.optString("presence", "AUTO")) } }
    fun savePeers(peers: List<Peer>) { JSONArray().apply { peers.forEach { put(JSONObject().put("member", it.member.json()).put("host", it.host).put("port", it.port).put("seen", it.seen).put("presence", it.presence)) } }.also { writeArray("peers", it) } }
    fun messages(): List<Message> {
        val parsed = readArray("messages").let { a -> (0 until a.length()).map { Message.parse(a.getJSONObject(it)) } }
        val kept = MessageRetention.keep(parsed, System.currentTimeMillis())
        // Writes back only when pruning removed something.
        if (kept.size != parsed.size) saveMessages(kept)
        return kept
    }
    /**
     * Retention also runs on save, so expired messages are never written.
     */
    fun saveMessages(messages: List<Message>) { JSONArray().apply { MessageRetention.keep(messages, System.currentTimeMillis()).forEach { put(it.json()) } }.also { writeArray("messages", it) } }
}
