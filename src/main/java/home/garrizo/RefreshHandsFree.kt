/*
 * Copies the engine's current hands-free flag into Compose state once per call.
 */
package home.garrizo

import androidx.compose.runtime.MutableState

internal fun refreshHandsFree(
    activity: MainActivity,
    handsFreeEnabled: MutableState<Boolean>,
) {
    handsFreeEnabled.value = activity.engine.handsFree.enabled
}
