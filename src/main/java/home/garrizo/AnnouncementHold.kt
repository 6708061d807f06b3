/*
 * Races a delayed start against a suspending release in one scope, so a release shorter than the
 * threshold never calls start.
 */
package home.garrizo

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Calls [start] once the hold has lasted [thresholdMs]. When [release] returns or fails, a start that
 * has not happened yet is cancelled, and [stop] is called if [start] reported success.
 */
internal suspend fun qualifiedAnnouncementHold(
    release: suspend () -> Unit,
    start: () -> Boolean,
    stop: () -> Unit,
    thresholdMs: Long = 450L
) = coroutineScope {
    var started = false
    val pending = launch { delay(thresholdMs); started = start() }
    try {
        release()
    } finally {
        // NonCancellable lets cleanup finish even if the caller is cancelled; joining first makes
        // started final before it is read.
        withContext(NonCancellable) {
            pending.cancelAndJoin()
            if (started) stop()
        }
    }
}
