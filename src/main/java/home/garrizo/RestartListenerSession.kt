/*
 * Runs the handler for one socket and, however it ends, gives back what the socket held.
 */
package home.garrizo

import java.net.Socket

/**
 * Serves one accepted socket, then closes it, untracks it and frees its slot.
 */
internal suspend fun Engine.restartListenerSession(socket: Socket, session: Long) {
    try {
        try {
            handle(socket, session)
        } catch (e: Exception) {
            // Failures of a superseded listener session are not reported.
            if (sockets.current(session)) incomingFailure(e)
        }
    } finally {
        // A failing close is swallowed so untracking and slot release still run.
        runCatching { socket.close() }
        sockets.remove(socket)
        slots.release()
    }
}
