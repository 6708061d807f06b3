/*
 * Turns the chosen destination into a chat target, sends the text and replies with the send
 * result. Errors become the reply instead of being thrown.
 */
package home.garrizo

import java.util.concurrent.CancellationException

internal class MessageSender(
    private val destination: Destination?,
    private val assistant: HouseholdAssistant,
    private val text: String,
) {
    suspend fun send() {
        try {
            val target = when (destination) {
                is Destination.Person -> "peer:${destination.id}"
                is Destination.Station -> "peer:${destination.id}"
                Destination.Everyone -> "household"
                else -> throw IllegalStateException("Choose one device or Household Chat.")
            }
            assistant.reply(assistant.engine.chat.send(target, text))
            // Reached only when send did not throw, so a target whose send threw is never
            // remembered.
            assistant.engine.chatVoice.remember(target)
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as an error.
            throw e
        } catch (e: Exception) {
            assistant.reply(e.message ?: "Text message not queued.")
        }
    }
}
