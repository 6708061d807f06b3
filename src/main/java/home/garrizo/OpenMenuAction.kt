/*
 * Opens a menu by setting its shared visibility flag to true when invoked.
 */
package home.garrizo

import androidx.compose.runtime.MutableState

class OpenMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
