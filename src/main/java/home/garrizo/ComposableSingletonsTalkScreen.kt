/*
 * Keeps fixed composable content as properties of one object, so each lambda is built once and the
 * same instance is passed on every use rather than a new one per recomposition. Four take a
 * RowScope receiver and show text; one draws nothing. Nothing here holds state or needs any call
 * order.
 */
package home.garrizo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("object_property_naming")
internal object `ComposableSingletons$TalkScreenKt` {
    val `lambda$1230581314`: @Composable () -> Unit = {
    }

    val `lambda$-227181209`: @Composable RowScope.() -> Unit = {
        Text(text = "STOP TALKING")
    }

    /**
     * The Column stacks the heading over the hint, 16dp apart; without it the RowScope receiver's
     * row would place them side by side.
     */
    val `lambda$1722385017`: @Composable RowScope.() -> Unit = {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "TALK TO GARRIZO",
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "Tap to ask a question or give a command",
                fontSize = 20.sp,
            )
        }
    }

    val `lambda$1262483440`: @Composable RowScope.() -> Unit = {
        Text(text = "Install update")
    }

    val `lambda$1612025015`: @Composable RowScope.() -> Unit = {
        Text(text = "OPEN GARRIZO HOME")
    }
}
