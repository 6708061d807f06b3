/*
 * Fills a message's dropdown menu with a receipts entry for outgoing rows and a delete entry for
 * every row. Each item first clears the shared menu flag, then acts.
 */
package home.garrizo

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The label lambdas live at file level, so every menu reuses the same instances.
 */
private val receiptLabel: @Composable () -> Unit = { Text("Receipts") }

private val deleteLabel: @Composable () -> Unit = { Text("Delete") }

class DropdownMenuContent(
    private val row: ChatRow,
    private val activity: ChatActivity,
    private val menu: MutableState<Boolean>,
    private val receiptDetails: MutableState<ChatRow?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Receipt details only exist for messages sent from this device
        if (!row.incoming) {
            DropdownMenuItem(text = receiptLabel, onClick = {
                menu.value = false
                receiptDetails.value = row
            })
        }
        // The chat engine deletes the message by its envelope id, not by its position in the list.
        DropdownMenuItem(text = deleteLabel, onClick = {
            menu.value = false
            activity.engine.chat.delete(row.envelope.id)
        })
    }
}
