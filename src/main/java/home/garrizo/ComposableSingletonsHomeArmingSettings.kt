/*
 * Keeps the arming and recording button labels as lambdas held once in an object, so every caller
 * reuses the same instance for a label. Each lambda takes no parameters, reads no state and draws
 * a single Text inside a RowScope.
 */
package home.garrizo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button label lambdas used by the home arming settings UI. */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsHomeArmingSettings {
    /**
     * These labels are fixed English literals, not string resources, so translating or rewording
     * them means editing these strings directly.
     */
    val armAllLabel: @Composable RowScope.() -> Unit = {
        Text("Arm all")
    }

    val disarmAllLabel: @Composable RowScope.() -> Unit = {
        Text("Disarm all")
    }

    val disableArmingLabel: @Composable RowScope.() -> Unit = {
        Text("Disable arming")
    }

    val refreshRecordingsLabel: @Composable RowScope.() -> Unit = {
        Text("Refresh recordings")
    }

    val playClipLabel: @Composable RowScope.() -> Unit = {
        Text("Play clip")
    }

    val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val armWhenILeaveLabel: @Composable RowScope.() -> Unit = {
        Text("Arm when I leave")
    }

    val cancelLeavingLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel leaving")
    }
}
