/*
 * Draws one chat message as a card: a header with the sender and an options menu, then an optional
 * announcement label, the body, a short date-time and, for outgoing rows, a delivery summary. The
 * caller owns the state: menu holds the dropdown's open flag, and receiptDetails receives the row
 * when its details are asked for, so they are shown elsewhere.
 */
package home.garrizo

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlin.jvm.functions.Function3

/**
 * Holds one row plus the shared states it reads and writes, and keeps no state of its own.
 */
class ReceiptCardContent(
    private val row: ChatRow,
    private val menu: MutableState<Boolean>,
    private val activity: ChatActivity,
    private val receiptDetails: MutableState<ChatRow?>
) : Function3<ColumnScope, Composer, Int, Unit> {
    /** MessageItemContent runs this class as its card's composable lambda, with its composer. */
    private val card: @Composable ColumnScope.() -> Unit = { Content() }
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = (card as Function3<ColumnScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 lets the name take the spare width, which pushes the options button to
                // the right edge.
                Text(
                    row.envelope.sender.name,
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold
                )
                Box {
                    TextButton(onClick = OpenMenuAction(menu)) { Text("Options") }
                    // Open only while menu is true; dismissing it or choosing any item sets it
                    // back to false.
                    DropdownMenu(
                        expanded = menu.value,
                        onDismissRequest = CloseMenuAction(menu)) {
                        DropdownMenuItem(
                            text = { Text("Copy") },
                            onClick = {
                                activity.getSystemService(ClipboardManager::class.java)
                                    ?.setPrimaryClip(ClipData.newPlainText("Garrizo message", row.envelope.text))
                                menu.value = false
                            },
                            leadingIcon = { Icon(Icons.Outlined.ContentCopy, null) })
                        // Receipts (for sent rows) and Delete, each handing on or acting after closing the menu.
                        with(DropdownMenuContent(row, activity, menu, receiptDetails)) { Content() }
                    }
                }
            }; if (row.envelope.announcement) Text(
                "Announcement",
                style = MaterialTheme.typography.labelSmall
            ); Text(row.envelope.text); Text(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(row.envelope.created)),
                style = MaterialTheme.typography.labelSmall
            )
            // Receipts are summarised only for messages this side sent.
            if (!row.incoming) {
                val states = row.receipts.values
                // READ also counts as delivered, so read never exceeds delivered; for example
                // READ, DELIVERED and SENT give delivered 2 and read 1, which shows as Read 1/3 ·
                // Delivered 2/3.
                val delivered = states.count { it in setOf("DELIVERED", "READ") }
                val read = states.count { it == "READ" }
                Text(
                    when {
                        read > 0 -> "Read $read/${states.size} · Delivered $delivered/${states.size}"
                        delivered > 0 -> "Delivered $delivered/${states.size}"
                        states.any { it == "FAILED" } -> "Delivery failed"
                        states.any { it == "SENT" } -> "Sent · awaiting receipt"
                        else -> "Queued"
                    }, style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
