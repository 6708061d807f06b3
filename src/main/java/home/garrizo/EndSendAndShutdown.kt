/*
 * Sends CONVERSATION_END for the session, then marks the end as sent and half-closes the socket
 * output.
 */
package home.garrizo

internal suspend fun endSendAndShutdown(wire: Wire, active: Conversations.Active) {
    try {
        wire.send(ConversationProtocol.packet("CONVERSATION_END", active.session.conversationId))
    } catch (e: Exception) {
        // A failed send is ignored; the end is still signalled and the output shut down
    } finally {
        // This runs even when send throws, so anything waiting on endSent always resumes.
        active.endSent.complete(Unit)
        runCatching { wire.socket.shutdownOutput() }
    }
}
