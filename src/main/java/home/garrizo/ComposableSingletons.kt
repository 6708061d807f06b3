/*
 * Holds composable lambdas that each show one fixed Material 3 Text; being object properties, each
 * is created once and reused.
 */
package home.garrizo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared label content for the buttons of the app sharing screen.
object ComposableSingletons {
    /**
     * Unlike the labels below, this one has no RowScope receiver, so it fits slots expecting a
     * plain composable rather than row content.
     */
    internal val shareGarrizoHome: @Composable () -> Unit = { Text("Share Garrizo Home") }

    internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Done") }

    internal val shareLinkLabel: @Composable RowScope.() -> Unit = { Text("Share link") }

    internal val shareGarrizoHomeLabel: @Composable RowScope.() -> Unit = { Text("Share Garrizo Home") }
}
