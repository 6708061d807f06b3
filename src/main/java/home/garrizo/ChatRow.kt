/*
 * Wraps an envelope with its conversation key, direction, read flag and receipts.
 */
package home.garrizo

data class ChatRow(
    val envelope: ChatEnvelope,
    val conversation: String,
    val incoming: Boolean,
    val read: Boolean,
    val receipts: Map<String, String>
)
