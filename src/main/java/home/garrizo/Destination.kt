/*
 * Lists where a message can go: everyone, one person or station, a chosen set, or a conversation.
 */
package home.garrizo

sealed interface Destination {
    data object Everyone : Destination
    data class Person(val id: String) : Destination
    data class Station(val id: String) : Destination
    data class Selected(val participantIds: Set<String>) : Destination
    data class Conversation(val session: ConversationSession) : Destination
}
