/*
 * On disposal, decrements openMenus when the removing state holds any non-null value, whatever its
 * type.
 */
package home.garrizo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SettingsRemovingDispose(
    private val activity: MainActivity,
    private val removing: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        if (removing.value != null) activity.openMenus -= 1
    }
}
