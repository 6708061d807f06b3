/*
 * The manual Vision screen: the camera choice, where Vision runs (this device or a household
 * host) and its timeout, with ways to the Vision models and to a camera question. It closes at
 * once where the edition has no live camera, and whenever Vision is turned off.
 */
package home.garrizo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class VisionActivity : ComponentActivity() {
    private val engine get() = (application as GarrizoApp).engine

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (!Edition.allows(Capability.LIVE_CAMERA)) { finish(); return }
        lifecycleScope.launch { engine.experimentalAi.collect { if (!it) finish() } }
        setContent { GarrizoTheme { Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Vision", style = MaterialTheme.typography.headlineSmall)
                VisionCameraChoice(this@VisionActivity)
                VisionProviderControls(this@VisionActivity)
                Button({ startActivity(Intent(this@VisionActivity, RoomAwarenessActivity::class.java)) }) { Text("Camera question") }
                Button({ startActivity(Intent(this@VisionActivity, VisionModelsActivity::class.java)) }) { Text("Vision models") }
            }
        } } }
    }
}
