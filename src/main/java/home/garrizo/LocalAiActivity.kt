/*
 * Shows and controls this device's local AI: hosting, the household AI server choice, model
 * install, selection and deletion, and catalogue updates. Button and switch actions run their work
 * through work(), which does it on the IO dispatcher and then refreshes the status text with
 * update(). A coroutine started in onCreate polls download state once a second and calls update()
 * each time, so the labels follow the host and model state without being rebuilt. All coroutines
 * belong to one scope, which onDestroy cancels.
 */
package home.garrizo

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalAiActivity : Activity() {
    /**
     * A getter, so each access reads the engine from the application object again instead of
     * keeping a copy.
     */
    private val engine get() = (application as GarrizoApp).engine
    /**
     * The SupervisorJob keeps one failed child from cancelling the polling loop or other pending
     * work; Main lets children touch views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var hosting: Switch; private lateinit var summary: TextView; private lateinit var message: TextView; private lateinit var download: TextView
    /**
     * changing is true only while update() sets the hosting switch, so its listener ignores that
     * change; lastReady holds the previous poll's Ready result.
     */
    private var changing = false; private var lastReady = false

    override fun onCreate(state: Bundle?) {
        // Finishes at once when the edition lacks conversational AI, before any view or coroutine
        // exists.
        super.onCreate(state); if (!Edition.allows(Capability.CONVERSATIONAL_AI)) { finish(); return }
        fun label(v: LinearLayout, s: String) = TextView(this).also { it.text = s; v.addView(it) }
        fun button(v: LinearLayout, s: String, f: () -> Unit) = Button(this).also { it.text = s; it.setOnClickListener { f() }; v.addView(it) }
        val root = LinearLayout(this); root.orientation = LinearLayout.VERTICAL; root.setPadding(24,24,24,24)
        val scroll = ScrollView(this); scroll.addView(root); setContentView(scroll)
        label(root, "Local AI").textSize = 26f
        button(root, "Back to Garrizo Home") { finish() }
        label(root, "Any compatible household phone can host AI. Install a model here, then turn on AI Hosting. Paired devices discover it automatically; no address or token copying is needed. Calls and intercom keep priority.")
        hosting = Switch(this); hosting.text = "AI Hosting"; hosting.isChecked = LocalAiHost.enabled(this)
        hosting.setOnCheckedChangeListener { _, on -> if (changing) return@setOnCheckedChangeListener; work {
            // If runtime() throws (no usable selection), the first model that is installed and for
            // which compatible() returns null is selected by its SHA-256; if there is none,
            // error() aborts, work() shows the message, setEnabled is skipped, and update() moves
            // the switch back.
            if (on) runCatching { LocalModels.runtime(this) }.getOrElse { val model = LocalModels.models(this).firstOrNull { m -> LocalModels.installed(this, m) && LocalModels.compatible(this, m) == null } ?: error("Install or select a compatible model first"); LocalModels.select(this, model.sha256) }
            LocalAiHost.setEnabled(this, on)
        } }; root.addView(hosting)
        summary = label(root, ""); message = label(root, ""); download = label(root, "")
        val useHousehold = Switch(this); useHousehold.text = "Use household AI for general questions"; useHousehold.isChecked = engine.localHub.enabled; useHousehold.setOnCheckedChangeListener { _, on -> engine.localHub.setEnabled(on) }; root.addView(useHousehold)
        button(root, "Check AI server") { engine.localHub.check() }
        // Index 0 is the automatic entry and stores an empty primary; host entries are shifted by
        // one, so which = 2 picks hosts[1]. When hosting is on, this device is listed first.
        button(root, "Prefer primary host") { val hosts = (if (LocalAiHost.enabled(this)) listOf(engine.store.self.id to "${engine.store.name} (this device)") else emptyList()) + engine.householdAi.hosts(); val labels = listOf("Automatic — use any ready household host") + hosts.map { it.second }; AlertDialog.Builder(this).setTitle("Preferred AI host").setItems(labels.toTypedArray()) { _, which -> engine.householdAi.primary = if (which == 0) "" else hosts[which - 1].first; engine.localHub.check() }.show() }
        button(root, "Install / change model") { modelList(false) }
        button(root, "Delete unused model") { modelList(true) }
        if (ReleaseExperience.current.diagnostics) { button(root, "Verify copied models") { work { LocalModels.verifyExisting(this) } } }
        // The URL is kept in this activity's private preferences under "catalogue-url"; it is
        // saved only when an update check runs.
        val catalogueUrl = EditText(this).apply { hint = "Signed catalogue HTTPS URL"; setText(getPreferences(MODE_PRIVATE).getString("catalogue-url", "https://models.example/catalogue.json")) }; root.addView(catalogueUrl)
        button(root, "Check for model updates") { val url = catalogueUrl.text.toString().trim().ifEmpty { "https://models.example/catalogue.json" }; if (url.isEmpty()) message.text = "No publisher update URL configured. Built-in signed catalogue remains available." else { getPreferences(MODE_PRIVATE).edit().putString("catalogue-url", url).apply(); work { LocalModels.updateCatalogue(this, url) } } }
        button(root, "Household assistant") { startActivity(Intent(this, AssistantActivity::class.java)) }
        button(root, "Ask / test household AI") { startActivity(Intent(this, LocalHubActivity::class.java)) }
        if (ReleaseExperience.current.diagnostics) button(root, "Standalone rollback settings") { startActivity(Intent(this, LocalHubActivity::class.java).putExtra("standalone", true)) }
        // Polls every 1000 ms until the scope is cancelled; downloads() runs on IO, a failure only
        // sets the message, and update() runs after every pass either way.
        scope.launch { while (isActive) { runCatching { withContext(Dispatchers.IO) { LocalModels.downloads(this@LocalAiActivity) } }.onFailure { message.text = it.message }; update(); delay(1000L) } }
        engine.localHub.check(); update()
    }

    /**
     * The view updates happen after withContext returns, back on Main; update() runs after both
     * success and failure.
     */
    private fun work(block: () -> Unit) { scope.launch { try { withContext(Dispatchers.IO) { block() }; message.text = "Done" } catch (e: Exception) { message.text = e.message ?: "Local AI unavailable" }; update() } }

    private fun update() {
        // The switch is matched to the real hosting state under the changing guard, so a refresh
        // never calls setEnabled.
        changing = true; hosting.isChecked = LocalAiHost.enabled(this); changing = false
        val status = LocalAiHost.status(this); val runtime = runCatching { LocalModels.runtime(this) }.getOrNull()
        // The order of checks matters: hosting off comes first, a loaded model counts as Ready
        // only if it has an IP, and anything unmatched shows last_error, or the state if
        // last_error is absent.
        val hostStatus = when {
            !LocalAiHost.enabled(this) -> "Offline (hosting off)"
            status.optBoolean("model_loaded") && status.optString("ip").isNotEmpty() -> "Ready"
            status.optBoolean("model_loaded") && status.optString("ip").isEmpty() -> "Offline (waiting for Wi-Fi)"
            status.optString("state").let { it.contains("Loading") || it == "Starting" } -> "Loading"
            status.optString("state") == "Offline" -> "Offline"
            else -> "Error: ${status.optString("last_error", status.optString("state"))}"
        }
        val ready = hostStatus == "Ready"
        // check() runs only on the poll where the host turns Ready, not on every poll while it
        // stays Ready.
        if (ready && !lastReady) engine.localHub.check(); lastReady = ready
        // A non-empty last_error in selection.json adds a line to the summary saying the previous
        // model was kept.
        val lastError = LocalModels.json(File(LocalModels.aiDir(this), "selection.json")).optString("last_error")
        val hub = engine.householdAi.current; val local = engine.localHub.available.value
        val activeName = runtime?.optString("id") ?: "None selected"
        // Integer division by 1048576 gives whole MiB, so 3,670,016 bytes shows as 3.
        val storage = LocalModels.storage(this) / 1048576
        // Shows version 0 when the catalogue cannot be read or has no version.
        val catalogue = runCatching { LocalModels.catalogue(this).getInt("version") }.getOrDefault(0)
        val next = """Current AI server: $hub
$local
Hosting status: $hostStatus
Installed/selected model: $activeName
Storage used: $storage MiB
Catalogue: $catalogue${if (lastError.isNotEmpty()) "\nPrevious model retained: $lastError" else ""}"""
        // Text is set only when it differs, so the one-second poll leaves unchanged labels alone.
        if (summary.text.toString() != next) summary.text = next; if (download.text.toString() != LocalModels.progress) download.text = LocalModels.progress
    }

    private fun modelList(deleting: Boolean) {
        // If the model list fails, its message is shown and no dialog opens.
        val models = runCatching { LocalModels.allModels(this) }.onFailure { message.text = it.message }.getOrNull() ?: return
        // Sizes are truncated by integer division: a ramBytes of 1,610,612,736 divided by
        // 1,073,741,824 shows as ~1 GB. One fixed catalogue id gets a "Recommended" prefix.
        val labels = models.map { model -> "${if (model.id == "qwen2.5-1.5b-instruct-q4_k_m") "Recommended · " else ""}${model.name} · ${model.bytes/1048576} MiB · ~${model.ramBytes/1073741824} GB device RAM · ${if (LocalModels.installed(this,model)) "Installed" else "Available"}" }
        // A tap deletes after confirmation, selects an installed model and reloads the host, or
        // asks before downloading a model that is not installed.
        AlertDialog.Builder(this).setTitle(if (deleting) "Delete unused model" else "Compatible catalogue models").setItems(labels.toTypedArray()) { _, index ->
            val model = models[index]; if (deleting) AlertDialog.Builder(this).setMessage("Delete ${model.name}? Active and rollback models are protected.").setPositiveButton("Delete") { _, _ -> work { LocalModels.delete(this, model) } }.setNegativeButton("Cancel", null).show()
            else if (LocalModels.installed(this, model)) work { LocalModels.select(this, model.sha256); LocalAiHost.reload(this) }
            else AlertDialog.Builder(this).setTitle("Approve model download").setMessage("Download ${model.name} (${model.bytes/1048576} MiB) over Wi-Fi? Requires about ${model.ramBytes/1073741824} GB device RAM. SHA-256, GGUF metadata and runtime health are checked; the working model is retained. Licence: ${model.license}. ${model.licenseUrl}").setPositiveButton("Download") { _, _ -> work { LocalModels.download(this, model) } }.setNegativeButton("Cancel", null).show()
        }.show()
    }

    /**
     * Cancelling the scope stops the polling loop and any work still in flight before the activity
     * goes away.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
