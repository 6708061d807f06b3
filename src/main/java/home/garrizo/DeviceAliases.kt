/*
 * Keeps a signed, revisioned map from spoken aliases to paired device ids, stored per home root in
 * private shared preferences. confirm builds the next packet from the learned map, signs it and
 * hands it to accept, which validates and persists it. packet and learned read it back, and
 * rememberGenerated caches generated suggestions under a separate key.
 */
package home.garrizo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class DeviceAliases(
    private val context: Context,
    private val store: Store,
) {
    private val prefs = context.getSharedPreferences("device-aliases", Context.MODE_PRIVATE)
    private fun key() = "aliases:${store.root}"

    @Synchronized
    fun packet(): JSONObject? =
        prefs.getString(key(), null)?.let(::JSONObject)

    /**
     * A null packet or missing entries gives an empty map; otherwise at most 64 [alias, id] pairs,
     * with normalized 1..100 char aliases and 1..200 char ids, and a repeated alias keeps its last
     * id.
     */
    private fun entries(packet: JSONObject?): Map<String, String> =
        packet?.optJSONArray("entries")?.let { array ->
            require(array.length() <= 64)
            buildMap {
                repeat(array.length()) { index ->
                    val entry = array.getJSONArray(index)
                    require(entry.length() == 2)
                    val alias = entry.getString(0)
                    val id = entry.getString(1)
                    require(alias == AliasWords.normalize(alias) && alias.length in 1..100)
                    require(id.isNotEmpty() && id.length <= 200)
                    put(alias, id)
                }
            }
        } ?: emptyMap()

    fun learned(): Map<String, String> = entries(packet())

    @Synchronized
    fun accept(packet: JSONObject) {
        val current = packet()
        AliasPackets.validate(packet, store.root, current)
        // Parsing enforces the entry limits before storing; the map itself is discarded.
        entries(packet)
        // An equal revision is a no-op, so re-accepting the stored packet writes nothing.
        if (current != null && packet.getLong("revision") == current.getLong("revision")) return
        check(prefs.edit().putString(key(), packet.toString()).commit())
    }

    @Synchronized
    fun confirm(alias: String, id: String, home: Home): JSONObject {
        // Only a store whose public key is the home root may create packets.
        require(store.publicKey == store.root)
        val normalized = AliasWords.normalize(alias)
        require(normalized.length in 1..100)
        val target = HouseholdModel.names(home).find { entry ->
            when (val destination = entry.destination) {
                is Destination.Person -> destination.id == id
                is Destination.Station -> destination.id == id
                else -> false
            }
        }
        val resolved = checkNotNull(target) { "Device is no longer paired." }
        // The alias is resolved with the devices map emptied, and every match must be the
        // confirmed destination.
        val learnedAlias = HouseholdModel.named(home.copy(aliases = emptyMap()), normalized)
        require(learnedAlias.matches.all { it.destination == resolved.destination }) {
            "That alias could refer to more than one device. Use the full name."
        }
        val next = learned().toMutableMap()
        // Re-confirming an alias for the same id passes and only bumps the revision.
        require(next[normalized] == null || next[normalized] == id) { "That alias is already assigned." }
        next[normalized] = id
        require(next.size <= 64)
        val entries = JSONArray()
        // Sorting fixes the signed order, e.g. aliases b then a always sign as a, b.
        next.toSortedMap().forEach { (alias, id) ->
            entries.put(JSONArray().put(alias).put(id))
        }
        val current = packet()
        // One past the stored revision, or 1 with none, so accept treats it as new and persists
        // it.
        val revision = (current?.getLong("revision") ?: 0L) + 1
        // The signature covers the compact JSON array [root, revision, entries].
        val signed = JSONArray().put(store.root).put(revision).put(entries).toString()
        return JSONObject()
            .put("home", store.root)
            .put("revision", revision)
            .put("entries", entries)
            .put("signature", Crypto.sign(store.privateKey, signed))
            .also(::accept)
    }

    fun rememberGenerated(home: Home) {
        val suggestions = JSONObject()
        HouseholdModel.names(home).forEach { name ->
            suggestions.put(name.name, JSONArray(AliasWords.generated(name.name).toList()))
        }
        val key = "generated:${store.root}"
        val encoded = suggestions.toString()
        if (prefs.getString(key, null) != encoded) {
            check(prefs.edit().putString(key, encoded).commit())
        }
    }
}
