/*
 * On disposal, gives back one openMenus count for the removal confirmation, but only if its state
 * is still true.
 */
package home.garrizo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class DeviceCardRemoveDispose(
    private val activity: MainActivity,
    private val removeConfirmation: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (removeConfirmation.value) activity.openMenus -= 1
    }
}
