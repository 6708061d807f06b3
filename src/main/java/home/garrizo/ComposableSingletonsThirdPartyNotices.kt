/*
 * Holds fixed composable text labels for the open-source licences notices as one object's
 * properties, so each lambda is built once and reused; two need a RowScope receiver.
 */
package home.garrizo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("object_property_naming")
internal object `ComposableSingletons$ThirdPartyNoticesKt` {
    val `lambda$-256898060`: @Composable RowScope.() -> Unit = {
        Text(text = "Open-source licences")
    }

    val `lambda$-2099174437`: @Composable RowScope.() -> Unit = {
        Text(text = "Done")
    }

    val `lambda$-1434221214`: @Composable () -> Unit = {
        Text(text = "Open-source licences")
    }
}
