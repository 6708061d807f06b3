/*
 * Applies a pending composer request by choosing the peer with the lowest member id among the
 * destination's peers and storing it with the arrival flag and destination. The runtime's request
 * is then cleared.
 */
package home.garrizo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun routeRequestedComposer(
    requestedComposer: State<Pair<Destination, Boolean>?>,
    activity: MainActivity,
    composer: MutableState<Peer?>,
    arrival: MutableState<Boolean>,
    composerDestination: MutableState<Destination?>,
) {
    // A null request means nothing is pending, so nothing changes and nothing is cleared.
    val request = requestedComposer.value ?: return
    val (destination, requestedArrival) = request
    val target = activity.engine
        .destinations(destination, false)
        .sortedBy { it.member.id }
        .firstOrNull()
    if (target != null) {
        composer.value = target
        arrival.value = requestedArrival
        composerDestination.value = destination
    }
    // This runs even when no peer matched, so an unmatched request is still dropped.
    activity.engine.commandRuntime.composer.value = null
}
