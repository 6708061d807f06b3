/*
 * Draws the station's main talk screen, a single stateless composable that turns the values passed
 * in into a full-screen column of controls. It keeps no state of its own: every label depends only
 * on its parameters, and every button just calls the matching callback, so the caller owns all
 * state. Optional rows appear only when their input is non-blank, positive or non-null, so the
 * layout shrinks to the title, SPEAK and OPEN HOME when nothing else applies.
 */
package home.garrizo

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Callers may leave out any parameter that has a default; doing so hides the row or button that
 * depends on it.
 */
@Composable
fun StationTalkScreen(
    status: String,
    commandEnabled: Boolean,
    onSpeak: () -> Unit,
    onOpenHome: () -> Unit,
    heard: String = "",
    update: AppUpdateState? = null,
    onInstall: () -> Unit = {},
    speaking: Boolean = false,
    onStopTalking: () -> Unit = {},
    departureControls: @Composable () -> Unit = {},
    desktopSync: String = "",
    armed: Boolean = false,
    // unread station chat alert
    unreadChat: Int = 0,
    onOpenChat: () -> Unit = {}
) {
    // pointerInput on the BACKGROUND: swallow every tap into a no-op.
    // Buttons consume their own taps first, so this never blocks them.
    Surface(modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { /* absorb */ } }) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text("S Y L L A X   H O M E", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            if (armed) Text("ARMED", color = Color.Red, fontWeight = FontWeight.Bold)

            if (speaking) {
                Button(onClick = onStopTalking, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("STOP TALKING") }
            }
            // weight(1f) gives SPEAK all the height the other rows leave free, so it grows or
            // shrinks as optional rows appear. When armed it also gets a red border.
            Button(
                onClick = onSpeak, modifier = Modifier.fillMaxWidth().weight(1f), enabled = commandEnabled,
                shape = MaterialTheme.shapes.extraLarge,
                border = if (armed) BorderStroke(3.dp, Color.Red) else null
            ) { Text("SPEAK") }

            if (heard.isNotBlank()) Text("Heard: $heard", color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
            // desktop→phone sync
            if (desktopSync.isNotBlank()) Text(desktopSync, color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
            // Long status text is capped at six lines and then ends in an ellipsis, so it cannot
            // push the buttons below it off screen.
            if (status.isNotBlank()) Text(status, fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 6)

            // "you have chat messages" alert; tap opens the chat.
            // Invisible when there's nothing unread, so it never clutters.
            if (unreadChat > 0) {
                OutlinedButton(onClick = onOpenChat, modifier = Modifier.fillMaxWidth()) {
                    // The count picks the plural form: 1 gives "1 unread chat message" and 3 gives
                    // "3 unread chat messages".
                    UnreadChatLabel("$unreadChat unread chat message${if (unreadChat == 1) "" else "s"}", unreadChat)
                }
            }

            // update status
            if (update?.info != null || update?.busy == true || update?.ready != null) {
                // This row is reached only when update is non-null, because each test in the
                // condition above needs it. If info is still null, "checking" is shown as the
                // available version.
                Text("Installed: ${update?.installed} · Available: ${update?.info?.version ?: "checking"}", fontSize = 13.sp)
                if (update?.busy == true) Text("${update.status} ${update.progress}%", fontSize = 13.sp)
                // UPDATE appears only once ready is set, and a tap simply calls onInstall.
                if (update?.ready != null) Button(onClick = onInstall, modifier = Modifier.fillMaxWidth()) { Text("UPDATE") }
            }

            // Slot content from the caller is placed here, directly above OPEN HOME, and is empty
            // by default.
            departureControls()
            OutlinedButton(onClick = onOpenHome, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text("OPEN HOME") }
        }
    }
}

/**
 * The unread chat button's label: the count in a badge, then the text.
 */
@Composable
fun UnreadChatLabel(text: String, count: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Badge { Text("$count") }
        Text(text)
    }
}
