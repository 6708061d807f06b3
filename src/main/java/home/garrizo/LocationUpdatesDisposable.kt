/*
 * Cleanup result for a location-updates effect: on dispose it stops the listener's updates, turns
 * off the engine's geofence-testing flag and restores the window flag.
 */
package home.garrizo

import android.location.LocationListener
import android.location.LocationManager
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class LocationUpdatesDisposable(
    private val scope: DisposableEffectScope,
    private val engine: Engine,
    private val previouslyKept: Boolean,
    private val window: Window?,
    private val flag: Int,
    private val manager: LocationManager,
    private val listener: LocationListener,
    private val running: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching absorbs any exception from removeUpdates, so the remaining cleanup steps
        // still run.
        runCatching { manager.removeUpdates(listener) }
        engine.geofenceTesting.value = false
        // The flag is cleared only while running and only if the window did not already keep it
        // before.
        if (running.value && !previouslyKept) window?.clearFlags(flag)
    }
}
