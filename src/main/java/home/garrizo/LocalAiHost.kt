/*
 * Runs local AI hosting for this device from JSON files in the AI directory: a hosting flag, a
 * generated token, a status file and the last known revoked-member set. Enabling writes the flag,
 * makes this device the household's primary AI host and starts HubService with a load action.
 * Disabling clears the supervisor's wanted flag and stops the service. The advertisement bundles
 * flag, token, name, port and model readiness, and rotates the token when revocations change.
 */
package home.garrizo

import ai.garrizo.hub.HubService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom

object LocalAiHost {
    /**
     * Enabled only when the edition allows hosting and hosting.json says so; a missing or
     * unreadable file yields false.
     */
    fun enabled(c: Context) = Edition.allows(Capability.AI_HOSTING) && runCatching {
        LocalModels.json(File(LocalModels.aiDir(c), "hosting.json")).optBoolean("enabled", false)
    }.getOrDefault(false)

    fun credentials(c: Context): JSONObject {
        val file = File(LocalModels.aiDir(c), "config.json")
        if (file.exists()) return LocalModels.json(file)
        // 32 random bytes become a 64-character lowercase hex token; masking with 0xff keeps
        // negative bytes to two digits.
        val token = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return JSONObject().put("token", token).also { LocalModels.atomic(file, it) }
    }

    fun status(c: Context) = runCatching {
        val json = LocalModels.json(File(LocalModels.aiDir(c), "status.json"))
        // A status stamped more than ten seconds ago, such as 12,000 ms, reads as Offline; a
        // missing timestamp counts as 0, so it is always stale.
        if (System.currentTimeMillis() - json.optLong("timestamp_ms") > 10_000) JSONObject().put("state", "Offline") else json
    }.getOrElse { JSONObject().put("state", "Error") }

    fun setEnabled(c: Context, value: Boolean) {
        if (value) {
            Edition.require(Capability.AI_HOSTING)
            // Enabling needs a runtime entry naming a file, or require throws before anything is
            // written.
            require(LocalModels.runtime(c).optString("file").isNotEmpty())
            credentials(c)
        }
        LocalModels.atomic(File(LocalModels.aiDir(c), "hosting.json"), JSONObject().put("enabled", value))
        val engine = (c.applicationContext as GarrizoApp).engine
        if (value) engine.householdAi.primary = engine.store.self.id
        else if (engine.householdAi.primary == engine.store.self.id) engine.householdAi.primary = ""
        // Posting to the main looper runs the refresh on the main thread whatever thread calls
        // this.
        Handler(Looper.getMainLooper()).post { (c.applicationContext as GarrizoApp).refreshHomeAvailability() }
        if (value) c.startForegroundService(Intent(c, HubService::class.java).putExtra("action", "load"))
        else {
            c.getSharedPreferences("ai-supervisor", Context.MODE_PRIVATE).edit().putBoolean("wanted", false).commit()
            c.stopService(Intent(c, HubService::class.java))
        }
    }

    fun resume(c: Context) {
        if (!enabled(c)) return
        val state = LocalModels.json(File(LocalModels.aiDir(c), "status.json")).optString("state")
        // A state mentioning safety, in any letter case, blocks automatic restart.
        if (state.contains("safety", true)) return
        runCatching { c.startForegroundService(Intent(c, HubService::class.java).putExtra("action", "load")) }
    }

    fun reload(c: Context) { if (enabled(c)) c.startForegroundService(Intent(c, HubService::class.java).putExtra("action", "model_reload")) }

    @Synchronized
    fun advertisement(c: Context, store: Store): JSONObject {
        val value = JSONObject().put("enabled", enabled(c))
        if (!enabled(c)) return value
        val revoked = store.revokedMemberIds().sorted().joinToString("|")
        val epochFile = File(LocalModels.aiDir(c), "credential-epoch.json")
        // A changed set of revoked members forces a new token.
        if (LocalModels.json(epochFile).optString("revoked", revoked) != revoked) {
            File(LocalModels.aiDir(c), "config.json").delete()
            credentials(c)
            c.startForegroundService(Intent(c, HubService::class.java).putExtra("action", "rotate_token"))
        }
        LocalModels.atomic(epochFile, JSONObject().put("revoked", revoked))
        return value.put("token", credentials(c).getString("token"))
            .put("name", store.name).put("port", 8766)
            .put("ready", status(c).optBoolean("model_loaded"))
    }
}
