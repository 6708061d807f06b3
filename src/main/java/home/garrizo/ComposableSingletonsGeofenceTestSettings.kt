/*
 * Holds fixed button labels as composable lambdas with a RowScope receiver, which fits the content
 * slot of row-based controls such as Material 3 buttons. Each lambda draws one Text and shares no
 * state.
 */
package home.garrizo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button label lambdas used by the geofence test settings UI. */
@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsGeofenceTestSettings {
    /**
     * The leading "1 ·" is part of the literal text, so any numbering on other steps must be
     * written into their own labels.
     */
    val markHomeCentreLabel: @Composable RowScope.() -> Unit = {
        Text("1 · Mark home centre here")
    }

    val undoLastCornerLabel: @Composable RowScope.() -> Unit = {
        Text("Undo last corner")
    }

    val cancelCornerMarkingLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel corner marking")
    }

    val openCornerSetupLabel: @Composable RowScope.() -> Unit = {
        Text("Open full-screen corner setup")
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
