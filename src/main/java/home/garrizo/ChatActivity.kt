/*
 * Shows either a list of conversations or one open chat, chosen by the `conversation` string,
 * where blank means the list. Compose state reads the engine's chat revision, unread counts and
 * peers as flows. A change in revision, conversation or page limit reloads rows on the IO
 * dispatcher. Window focus and `onPause` tell `engine.chat` which conversation is visible. While
 * the window is focused, the screen is interactive and a chat is open, loaded rows are marked read
 * and that chat's notification is cancelled. Sending runs on `lifecycleScope`, and a non-blank
 * result message is shown as a notice.
 */
package home.garrizo

import android.app.NotificationManager
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import java.util.Locale

class ChatActivity : ComponentActivity() {
    /**
     * Holds "household", "peer:<id>" or blank for the list view; the back button and list rows
     * switch views by assigning it.
     */
    var conversation by mutableStateOf("")
    /**
     * Mirrors window focus and is cleared in `onPause`; the read-marking effect only acts while
     * this is true.
     */
    private var focused by mutableStateOf(false)
    /**
     * A getter, so every access reads the engine from the application again; the application must
     * be a `GarrizoApp` or the cast throws.
     */
    val engine get() = (application as GarrizoApp).engine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes "", so the activity then opens on the conversation list.
        conversation = intent.getStringExtra("conversation").orEmpty()
        @Suppress("DEPRECATION") window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        setContent { GarrizoTheme { Surface(Modifier.fillMaxSize()) { Screen() } } }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        focused = hasFocus
        // On gaining focus this reports the open conversation, or null when on the list; losing
        // focus always reports null.
        engine.chat.visible = if (hasFocus) conversation.takeIf { it.isNotBlank() } else null
    }

    override fun onPause() {
        // Clears visibility and `focused` before the pause completes, so the effect below stops
        // marking rows read.
        engine.chat.visible = null
        focused = false
        super.onPause()
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    private fun Screen() {
        val revision by engine.chat.revision.collectAsState()
        val unread by engine.chat.unread.collectAsState()
        val peers by engine.peers.collectAsState()
        val loaded = remember { mutableStateOf(emptyList<ChatRow>()) }; var rows by loaded
        // `limit` is keyed on `conversation`, so switching chats resets paging to 200; `notice` is
        // not keyed and carries over.
        val status = remember { mutableStateOf("") }; var notice by status; val pages = remember(conversation) { mutableStateOf(200) }; var limit by pages
        val typed = remember(conversation) { mutableStateOf("") }; var draft by typed ; val busy = remember { mutableStateOf(false) }; var sending by busy
        var confirmClear by remember { mutableStateOf(false) };
        val details = remember { mutableStateOf<ChatRow?>(null) }; var selected by details
        // The household is recomputed only when the peers list changes.
        val listState = rememberLazyListState(); val household = remember(peers) { engine.household() }
        val directory = HouseholdModel.names(household); val active = conversation
        // Reloads whenever revision, open conversation or limit changes; a blank conversation
        // gives an empty list without calling `rows`.
        LaunchedEffect(revision, active, limit) { rows = if (conversation.isBlank()) emptyList() else withContext(Dispatchers.IO, HistoryLoader(this@ChatActivity, pages)) }
        // Keyed on the newest envelope id, so it jumps to the bottom when a message is appended or
        // the chat changes. Raising `limit` adds older rows but keeps the same last id, so it does
        // not jump.
        LaunchedEffect(rows.lastOrNull()?.envelope?.id, conversation, ScrollToLatest(listState, loaded))
        // Re-runs on every new `rows` value, so messages arriving while the chat is open are
        // marked read at once. It also cancels the notification tagged "chat:<conversation>" whose
        // id is the conversation's `hashCode`.
        LaunchedEffect(rows, focused, conversation) { if (focused && conversation.isNotBlank() && getSystemService(PowerManager::class.java).isInteractive) { engine.chat.visible = conversation; engine.chatVoice.remember(conversation); engine.chat.markRead(rows); getSystemService(NotificationManager::class.java).cancel("chat:$conversation", conversation.hashCode()) } }

        // Direct conversations are keyed "peer:<id>" for both people and stations.
        fun title(names: List<HouseholdModel.Named>): String {
            if (conversation == "household") return "Household Chat"
            return names.firstOrNull {
                when (val destination = it.destination) {
                    is Destination.Person -> conversation == "peer:${destination.id}"
                    is Destination.Station -> conversation == "peer:${destination.id}"
                    else -> false
                }
            }?.name ?: "Chat"
        }

        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Inside a chat, back returns to the list and clears visibility; on the list it
                // finishes the activity.
                TextButton({ if (conversation.isBlank()) finish() else { conversation = ""; engine.chat.visible = null } }) {
                    Text("<", style = MaterialTheme.typography.headlineSmall)
                }; Text(if (conversation.isBlank()) "Messages" else title(directory), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                if (conversation.isNotBlank()) TextButton({ confirmClear = true }) { Text("Clear") }
            }
            if (conversation.isBlank()) {
                // Appends the unread count when present, e.g. 3 gives "Household Chat · 3 new".
                Button({ conversation = "household" }, Modifier.fillMaxWidth()) { Text("Household Chat" + (unread["household"]?.let { " \u00b7 $it new" } ?: "")) }
                LazyColumn(Modifier.weight(1f)) {
                    // `distinctBy` shows each destination once even if the directory repeats it;
                    // any other destination kind maps to the "household" key.
                    items(directory.distinctBy { it.destination }) { target ->
                        val key = when (val destination = target.destination) { is Destination.Person -> "peer:${destination.id}"; is Destination.Station -> "peer:${destination.id}"; else -> "household" }
                        Row(Modifier.fillMaxWidth().clickable { conversation = key }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) { Text(target.name); Text(if (key == "household") "All members" else "Private message") }
                            unread[key]?.let { count -> Surface(color = MaterialTheme.colorScheme.primary, shape = CircleShape) { Text(count.toString(), Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall) } }
                        }
                    }
                }
                // Local switch state starts from the engine setting and writes each toggle back to
                // it.
                var sounds by remember { mutableStateOf(engine.chat.sounds) }
                Row(verticalAlignment = Alignment.CenterVertically) { Switch(sounds, { sounds = it; engine.chat.sounds = it }); Text("Message notification sound") }
                var announcements by remember { mutableStateOf(engine.chat.announcements) }
                Row(verticalAlignment = Alignment.CenterVertically) { Switch(announcements, { announcements = it; engine.chat.announcements = it }); Text("Copy announcements to Household Chat") }
                Text("Local history: up to 10,000 messages. Pending sends retry for up to 7 days or 96 attempts; failed sends stay in history. Clear history locally when full.", style = MaterialTheme.typography.bodySmall)
            } else {
                // Shown only when the last load filled the limit and the limit is below 10000.
                // Each tap adds 200, which re-triggers the load above; from 9800 one tap reaches
                // 10000 and hides the button.
                if (rows.size >= limit && limit < 10000) TextButton({ limit += 200 }) { Text("Load more") }
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying items by envelope id keeps each bubble tied to its message across
                    // reloads.
                    @Suppress("UNCHECKED_CAST")
                    items(rows.size, MessageItemsKey({ row: Any? -> (row as ChatRow).envelope.id }, rows) as (Int) -> Any, MessageItemsContentType(MessageItemsNullKey, rows), MessageItemContent(rows, this@ChatActivity, details) as @Composable LazyItemScope.(Int) -> Unit)
                }
                if (notice.isNotBlank()) Text(notice, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input is cut to 4000 characters. The draft text is captured before
                    // launching, and `sending` disables the button until the call returns. A blank
                    // result message counts as success and clears the draft; any other message
                    // stays as the notice.
                    OutlinedTextField(draft, { draft = it.take(4_000) }, Modifier.weight(1f), label = { Text("Message") }, maxLines = 4); Button({ sending = true; val text = draft; lifecycleScope.launch { sendChatMessage(text, status, typed, busy) } }, enabled = !sending && draft.isNotBlank()) { Text("Send") } }
            }
        }
        // A long press opens this dialog. Each receipt is labelled with the matching peer's member
        // name, or the first 12 characters of the peer id when no peer matches.
        selected?.let { row -> AlertDialog({ selected = null }, confirmButton = { TextButton({ selected = null }) { Text("OK") } }, title = { Text("Receipts") }, text = { Column { row.receipts.forEach { (peerId, status) -> Text("${peers.firstOrNull { it.member.id == peerId }?.member?.name ?: peerId.take(12)}: ${status.lowercase(Locale.ROOT)}") } } }) }
        // Clearing only runs after the confirm button is pressed; dismissing or cancelling just
        // closes the dialog.
        if (confirmClear) AlertDialog({ confirmClear = false }, confirmButton = { TextButton({ confirmClear = false; engine.chat.clear(conversation) }) { Text("Clear") } }, dismissButton = { TextButton({ confirmClear = false }) { Text("Cancel") } }, title = { Text("Clear history") }, text = { Text("Clear this conversation?") })
    }
}
