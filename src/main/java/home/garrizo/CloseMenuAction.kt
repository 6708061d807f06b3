/*
 * Closes a menu by setting its shared visibility flag to false when invoked.
 */
package home.garrizo

import androidx.compose.runtime.MutableState

class CloseMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
