/*
 * Lists this device's Vision pairs (a model and its projector) to select or delete, downloads a
 * pinned pair (downloadPair) or imports one the user picks (importModel). A download goes on only
 * while this screen is alive, visible and on unmetered Wi-Fi. It closes at once where the edition
 * has no model management.
 */
package home.garrizo

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Compose reads every mutableStateOf field below, so assigning one redraws the screen. busy turns
 * off the select, delete, download and import controls while a job runs, but the two file pickers
 * stay usable.
 */
class VisionModelsActivity : ComponentActivity() {
    /**
     * The pair name is cut to 60 characters as it is typed, and the import button stays off while
     * it is blank.
     */
    var name by mutableStateOf("")
    /**
     * The two picked URIs last until the activity is destroyed, and both must be set before an
     * import can start.
     */
    var modelUri by mutableStateOf<Uri?>(null)
    var projectorUri by mutableStateOf<Uri?>(null)
    var status by mutableStateOf("")
    var busy by mutableStateOf(false)
    /**
     * models and selected are only read from PhoneVisionModels together in refresh(), so the radio
     * buttons always match the list they belong to.
     */
    private var models by mutableStateOf(emptyList<PhoneVisionModel>())
    private var selected by mutableStateOf<String?>(null)
    @Volatile var alive = false
    @Volatile private var started = false
    /**
     * visible mirrors started, which is true between onStart and onStop.
     */
    val visible: Boolean get() = started
    /**
     * A cancelled picker returns null, and `it ?: modelUri` keeps the earlier choice instead of
     * clearing it. The launchers are registered as field initialisers because
     * registerForActivityResult must run before the activity is started.
     */
    private val pickModel = registerForActivityResult(ActivityResultContracts.OpenDocument()) { modelUri = it ?: modelUri }
    private val pickProjector = registerForActivityResult(ActivityResultContracts.OpenDocument()) { projectorUri = it ?: projectorUri }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Returning straight after finish() keeps alive false and skips building the screen.
        if (!Edition.allows(Capability.MODEL_MANAGEMENT)) { finish(); return }
        alive = true
        // Loading the list before setContent means the first frame already shows the stored pairs
        // and the selection.
        refresh()
        setContent { GarrizoTheme { Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Vision models", style = MaterialTheme.typography.headlineSmall)
                Text(VisionProviders.PHONE_LIMIT)
                models.forEach { model ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Selecting first stores the choice, then refresh() reads it back, so the
                        // radio button follows what PhoneVisionModels kept and not just the tap.
                        RadioButton(model.id == selected, { PhoneVisionModels.select(this@VisionModelsActivity, model.id); refresh() }, enabled = !busy)
                        Text("${model.name}${if (model.checked) " · tested" else ""}", Modifier.weight(1f))
                        TextButton({ PhoneVisionModels.delete(this@VisionModelsActivity, model.id); refresh() }, enabled = !busy) { Text("Delete") }
                    }
                }
                VisionDownloads.choices.forEach { pair ->
                    Button({ busy = true; lifecycleScope.launch { downloadPair(pair) } }, enabled = !busy) { Text("Download / resume ${pair.name}") }
                }
                OutlinedTextField(name, { name = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Pair name") }, singleLine = true)
                TextButton({ pickModel.launch(arrayOf("*/*")) }) { Text(if (modelUri == null) "Choose model GGUF" else "Model chosen") }
                TextButton({ pickProjector.launch(arrayOf("*/*")) }) { Text(if (projectorUri == null) "Choose mmproj projector" else "Projector chosen") }
                // The !! operators rely on the enabled condition on the next line, which keeps the
                // button off until both URIs are chosen.
                Button({ busy = true; lifecycleScope.launch { importModel(name, modelUri!!, projectorUri!!) } },
                    enabled = !busy && name.isNotBlank() && modelUri != null && projectorUri != null) { Text("Import pair") }
                if (status.isNotBlank()) Text(status)
            }
        } } }
    }

    /**
     * started is set only after super.onStart and cleared before super.onStop, so it is true only
     * while the platform counts the screen as started.
     */
    override fun onStart() { super.onStart(); started = true }
    override fun onStop() { started = false; super.onStop() }
    override fun onDestroy() { alive = false; super.onDestroy() }

    fun refresh() {
        models = PhoneVisionModels.list(this)
        selected = PhoneVisionModels.selected(this)?.id
    }

    /**
     * Returns false when there is no ConnectivityManager, no active network or no capabilities for
     * it. It returns true only when the active network is Wi-Fi and not metered, so a metered
     * Wi-Fi hotspot gives false.
     */
    fun unmeteredWifi(): Boolean {
        val manager = getSystemService(ConnectivityManager::class.java) ?: return false
        val capabilities = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) } ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
}
