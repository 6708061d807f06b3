/*
 * After 35 s, closes the wire and completes answer with false unless it is already completed.
 */
package home.garrizo

import kotlinx.coroutines.delay

private suspend fun awaitIncomingAnswer(wire: Wire, active: Conversations.Active) {
    delay(35000)
    wire.close()
    active.answer.complete(false)
}
