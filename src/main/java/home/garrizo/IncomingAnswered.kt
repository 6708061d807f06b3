/*
 * Returns the answer's outcome, or false if the next message arrives first.
 */
package home.garrizo

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.select
import org.json.JSONObject

private suspend fun incomingAnswered(
    active: Conversations.Active,
    next: Deferred<JSONObject?>
): Boolean {
    // Whichever Deferred completes first decides the result.
    return select {
        active.answer.onAwait { it }
        next.onAwait { false }
    }
}
