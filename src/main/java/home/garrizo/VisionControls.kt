/*
 * Compose controls for choosing the camera, the Vision processing mode, sharing of this device's
 * model, and the inference timeout. Each control reads its starting value from a settings object
 * and writes any change back as soon as the user acts. The camera and timeout controls mirror the
 * stored value in remembered local state. The provider section instead reads settings afresh on
 * every composition and depends on collected flows to recompose.
 */
package home.garrizo

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun VisionCameraChoice(c: Context, enabled: Boolean = true, changed: () -> Unit = {}) {
    // The remembered value is loaded from settings once; each click updates both this state and
    // the stored setting, so the selected button changes at once, and changed runs only after the
    // store.
    var front by remember { mutableStateOf(VisionCameraSettings.front(c)) }
    Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(!front, { front = false; VisionCameraSettings.setFront(c, false); changed() }, enabled = enabled); Text("Back camera"); RadioButton(front, { front = true; VisionCameraSettings.setFront(c, true); changed() }, enabled = enabled); Text("Front camera") }
}

@Composable
fun VisionProviderControls(c: Context) {
    val engine = (c.applicationContext as GarrizoApp).engine
    // Read only so that sharing and peer changes recompose this section.
    val rev = VisionSharing.revision.collectAsState().value
    val peers = engine.peers.collectAsState().value
    // Modes are "auto", "household", "phone", or "peer:" followed by a member id; a button is
    // selected only when its string equals the stored mode, so "peer:7" marks just the row for
    // member id 7.
    val selectedMode = VisionSharing.mode(c)
    Text("Vision processing", style = MaterialTheme.typography.titleMedium)
    VisionTimeoutControl(c)
    Text(VisionSharing.status(c))
    Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selectedMode == "auto", { VisionSharing.mode(c, "auto") }); Text("Automatic · local model or household host") }
    Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selectedMode == "household", { VisionSharing.mode(c, "household") }); Text("Share a household host’s model") }
    Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selectedMode == "phone", { VisionSharing.mode(c, "phone") }); Text("Only this device’s model") }
    VisionSharing.hosts(c).forEach { (peer, reachability) -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(selectedMode == "peer:${peer.member.id}", { VisionSharing.mode(c, "peer:${peer.member.id}") }); Text("Prefer ${peer.member.name} · $reachability") } }
    val selected = PhoneVisionModels.selected(c)
    // The sharing switch appears only when a local model is selected; an unchecked model adds a
    // hint but leaves the switch usable.
    if (selected != null) {
        Row(verticalAlignment = Alignment.CenterVertically) { val shared = VisionSharing.sharing(c); Switch(shared, { VisionSharing.sharing(c, it) }); Text("Share this device’s Vision model with my household") }
        if (!selected.checked) Text("Test this model with a camera image before sharing it.", style = MaterialTheme.typography.bodySmall)
    }
    Text("Shared images go only to the chosen trusted household phone over encrypted Home connections. Its camera is not activated. No desktop or cloud Vision service.", style = MaterialTheme.typography.bodySmall)
}

@Composable
fun VisionTimeoutControl(c: Context, enabled: Boolean = true) {
    var seconds by remember { mutableStateOf(VisionInferenceSettings.seconds(c).toString()) }
    Text("Vision inference timeout (5–180 seconds)")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only digits are kept, at most three, so typing "12a45" yields "124".
        OutlinedTextField(seconds, { seconds = it.filter(Char::isDigit).take(3) }, Modifier.weight(1f), enabled = enabled, label = { Text("Seconds") }, singleLine = true)
        val value = seconds.toIntOrNull()
        // Save is enabled only for 5..180, so toInt cannot fail here ("0" or "200" disable it);
        // afterwards the field is reloaded from settings to show what was actually stored.
        TextButton({ VisionInferenceSettings.seconds(c, seconds.toInt()); seconds = VisionInferenceSettings.seconds(c).toString() }, enabled = enabled && value in 5..180) { Text("Save") }
    }
}
