/*
 * Waits up to 300 ms for endSent, returning quietly on timeout.
 */
package home.garrizo

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitEndOrTimeout(active: Conversations.Active) {
    withTimeoutOrNull(300) { active.endSent.await() }
}
