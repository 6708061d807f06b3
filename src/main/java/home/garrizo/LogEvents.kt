/*
 * Forwards each queued log entry to the host as a named event until the channel closes.
 */
package home.garrizo

import kotlinx.coroutines.channels.Channel

internal suspend fun logEvents(
    logs: Channel<Pair<String, String>>,
    conversations: Conversations,
) {
    for ((name, message) in logs) conversations.host.event(name, message)
}
