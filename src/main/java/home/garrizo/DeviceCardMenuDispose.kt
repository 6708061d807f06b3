/*
 * On disposal, decrements the activity's openMenus count only if the menu state is still true.
 */
package home.garrizo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class DeviceCardMenuDispose(
    private val activity: MainActivity,
    private val menu: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (menu.value) activity.openMenus -= 1
    }
}
