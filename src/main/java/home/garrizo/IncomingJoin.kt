/*
 * Suspends until the next message is ready and returns it, null included.
 */
package home.garrizo

import kotlinx.coroutines.Deferred
import org.json.JSONObject

private suspend fun incomingJoin(next: Deferred<JSONObject?>): JSONObject? {
    return next.await()
}
