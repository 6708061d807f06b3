/*
 * Sends a chat payload, reports its status and clears the sending flag whatever the outcome.
 */
package home.garrizo

import androidx.compose.runtime.MutableState

internal suspend fun ChatActivity.sendChatMessage(payload: String, status: MutableState<String>, text: MutableState<String>, sending: MutableState<Boolean>) {
    try {
        status.value = engine.chat.send(conversation, payload)
        // Cleared only after send returns, so a failure keeps the draft.
        text.value = ""
    } catch (e: Exception) { status.value = e.message ?: "Message not queued" } finally { sending.value = false }
}
