/*
 * Releases the activity's camera use cases when a Compose disposable effect ends.
 */
package home.garrizo

import androidx.camera.core.UseCase
import androidx.compose.runtime.DisposableEffectResult

class CameraDisposeEffect(private val activity: RoomAwarenessActivity) : DisposableEffectResult {
    override fun dispose() {
        activity.analysis?.clearAnalyzer()
        // Null use cases are skipped, and unbind runs only when at least one remains.
        listOfNotNull<UseCase>(activity.preview, activity.analysis).takeIf { it.isNotEmpty() }?.let {
            activity.provider?.unbind(*it.toTypedArray())
        }
    }
}
