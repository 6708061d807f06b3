/*
 * On disposal, ends an in-progress hold-to-talk, but only while this peer controls the floor and
 * its phase is CONNECTING or TALKING.
 */
package home.garrizo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class HoldTalkFinishDispose(
    private val activity: MainActivity,
    private val peerId: String,
    private val finish: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        val current = activity.engine.floor.state.value
        if (
            DeviceIntercom.controlsFloor(current, peerId) &&
            current.phase in setOf(IntercomPhase.CONNECTING, IntercomPhase.TALKING)
        ) {
            // The callback is read from state at disposal, so the latest finish lambda runs.
            finish.value()
        }
    }
}
