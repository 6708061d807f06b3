/*
 * Marks a peer's recording as watched, and shows a retry notice instead of failing when the call
 * throws.
 */
package home.garrizo

import java.util.concurrent.CancellationException

internal suspend fun TvActivity.markWatchedNotice(peer: Peer, id: String) {
    try {
        engine.markRecordingWatched(peer, id)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not swallowed as a sync failure.
        throw e
    } catch (_: Exception) {
        notice.text = "Watched status not yet synced. Refresh when the station reconnects."
    }
}
