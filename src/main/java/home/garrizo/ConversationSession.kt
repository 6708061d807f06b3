/*
 * Immutable record of one conversation, starting in INVITING; every field is a val, so updates
 * need a data-class copy.
 */
package home.garrizo

data class ConversationSession(val conversationId: String, val participants: Set<String>, val initiator: String, val coordinatorEndpoint: String, val createdAt: Long, val state: String = "INVITING", val remoteName: String = "", val muted: Boolean = false, val warning: String = "")
