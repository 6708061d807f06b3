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
    val lambda810062002App: @Composable RowScope.() -> Unit = {
        Text("Arm all")
    }

    val lambda1532617275App: @Composable RowScope.() -> Unit = {
        Text("Disarm all")
    }

    val lambda2034671535App: @Composable RowScope.() -> Unit = {
        Text("Disable arming")
    }

    val lambda1201527626App: @Composable RowScope.() -> Unit = {
        Text("Refresh recordings")
    }

    val lambda445518215App: @Composable RowScope.() -> Unit = {
        Text("Play clip")
    }

    val lambda381697616App: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    val lambda1835264821App: @Composable RowScope.() -> Unit = {
        Text("Arm when I leave")
    }

    val lambda568675683App: @Composable RowScope.() -> Unit = {
        Text("Cancel leaving")
    }
}
