/*
 * Tracks trusted peers that announce an AI host and picks one to talk to. Each announcement is
 * stored by learn as JSON in shared preferences under "host:<member id>". Each enabled host also
 * gets one HubDiscovery resolver in resolvers. endpoint walks AiHostSelection.order over the
 * primary choice, this device's own host and the online ready peers. It returns the first host
 * that HubIdentity.verify accepts and records its name in current. A failed remote host gets a
 * fresh resolver and a 2-second backoff, and networkChanged rebuilds every resolver.
 */
package home.garrizo

import ai.garrizo.common.HubDiscovery
import ai.garrizo.common.HubHttp
import ai.garrizo.common.HubIdentity
import android.content.Context
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class HouseholdAi(private val engine: Engine) {
    private val prefs = engine.context.getSharedPreferences("household-ai-hosts", Context.MODE_PRIVATE)
    private val resolvers = ConcurrentHashMap<String, HubDiscovery>()
    // Earliest time (ms) at which a failed host may be tried again
    private val retryAfter = ConcurrentHashMap<String, Long>()
    @Volatile var current = "No available household AI host"
        private set

    var primary: String
        get() = prefs.getString("primary", "").orEmpty()
        set(value) {
            // Allowed values are empty (no preference), this device's own id while local hosting
            // is on, or an id listed by hosts(); anything else throws before saving.
            require(value.isEmpty() || (value == engine.store.self.id && LocalAiHost.enabled(engine.context)) || hosts().any { it.first == value })
            prefs.edit().putString("primary", value).apply()
        }

    fun hosts(): List<Pair<String, String>> =
        prefs.all.keys.filter { it.startsWith("host:") }.mapNotNull {
            runCatching {
                val entry = JSONObject(prefs.getString(it, "{}")!!)
                it.removePrefix("host:").let { memberId ->
                    if (entry.optBoolean("enabled") && engine.store.peers().any { p -> p.member.id == memberId && engine.store.trusted(p.member) }) memberId to entry.optString("name", memberId.take(8)) else null
                }
            }.getOrNull()
        }

    fun learn(member: Member, packet: JSONObject, address: String) {
        // A packet without "localAi" returns here, so the stored entry stays as it was.
        if (!Edition.allows(Capability.AI_HOSTING) || !engine.store.trusted(member)) return
        val host = packet.optJSONObject("localAi") ?: return
        val key = "host:${member.id}"
        val old = runCatching { JSONObject(prefs.getString(key, "{}")!!) }.getOrDefault(JSONObject())
        if (host.optBoolean("enabled")) {
            // An enabled host must send a 64-character lowercase hex token and port 8766, or learn
            // throws before anything is stored.
            require(host.optString("token").matches(Regex("[a-f0-9]{64}")) && host.optInt("port") == 8766)
            HubHttp.checkedBase("http://$address:8766")
        }
        val value = JSONObject()
            .put("enabled", host.optBoolean("enabled"))
            .put("ready", host.optBoolean("ready", true))
            .put("name", member.name)
            .put("token", host.optString("token"))
            .put("base", "http://$address:8766")
        // Only a real change drops the resolver and backoff, so the next lookup uses the new token
        // and address.
        if (old.toString() != value.toString()) {
            resolvers.remove(member.id)?.close()
            retryAfter.remove(member.id)
            prefs.edit().putString(key, value.toString()).apply()
            engine.localHub.check()
        }
        // computeIfAbsent keeps an existing resolver, so repeated announcements cost nothing.
        if (host.optBoolean("enabled")) start(member.id, value.getString("token"))
    }

    private fun start(id: String, token: String) {
        // A constructor failure is swallowed here; endpoint later retries creating the resolver.
        runCatching { resolvers.computeIfAbsent(id) { HubDiscovery(engine.context, token) } }
    }
    fun close() { resolvers.values.forEach { it.close() }; resolvers.clear(); retryAfter.clear() }
    fun networkChanged() {
        close()
        if (Edition.allows(Capability.AI_HOSTING)) hosts().forEach { (id, _) ->
            val value = JSONObject(prefs.getString("host:$id", "{}")!!)
            start(id, value.getString("token"))
        }
    }

    fun endpoint(): AiEndpoint? {
        if (!Edition.allows(Capability.CONVERSATIONAL_AI)) return null
        // The device's own host counts only once its model reports loaded.
        val local = if (LocalAiHost.enabled(engine.context) && LocalAiHost.status(engine.context).optBoolean("model_loaded")) engine.store.self.id else null
        val online = engine.peers.value.filter { it.online(System.currentTimeMillis()) && engine.store.trusted(it.member) }.map { it.member.id }.toSet()
        val candidates = hosts().filter { it.first in online && JSONObject(prefs.getString("host:${it.first}", "{}")!!).optBoolean("ready", true) }.map { it.first }
        for (id in AiHostSelection.order(primary, local, candidates)) {
            if (id == local) {
                // A failed local check moves on to the next id without any backoff.
                runCatching {
                    val base = "http://" + LocalAiHost.status(engine.context).getString("ip") + ":8766"
                    val token = LocalAiHost.credentials(engine.context).getString("token")
                    HubIdentity.verify(base, token)
                    current = engine.store.name
                    // runCatching is inline, so this return leaves endpoint directly.
                    return AiEndpoint(base, token, current)
                }
                continue
            }
            // After a failure at t=10000 ms, this host is skipped until t=12000 ms.
            if (System.currentTimeMillis() < (retryAfter[id] ?: 0L)) continue
            val value = JSONObject(prefs.getString("host:$id", "{}")!!)
            val token = value.getString("token")
            runCatching {
                val resolver = resolvers.computeIfAbsent(id) { HubDiscovery(engine.context, token) }
                val base = resolver.endpoint(value.optString("base"))
                HubIdentity.verify(base, token)
                current = value.getString("name")
                return AiEndpoint(base, token, current)
            }.onFailure {
                // The resolver is replaced, so the retry after the backoff starts a new discovery.
                resolvers.remove(id)?.close(); start(id, token); retryAfter[id] = System.currentTimeMillis() + 2_000
            }
        }
        current = "No available household AI host"
        return null
    }
}
