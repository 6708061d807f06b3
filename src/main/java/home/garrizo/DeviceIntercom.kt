/*
 * Derives one device's push-to-talk state from the shared intercom floor: whether it holds or
 * transmits on it, whether its button is enabled, and its label.
 */
package home.garrizo

internal object DeviceIntercom {
    // Null peer id matches any peer holding the floor.
    fun controlsFloor(floor: IntercomState, peerId: String?): Boolean =
        floor.peerIds.isNotEmpty() && (peerId == null || peerId in floor.peerIds)

    /**
     * LISTENING and FINISHING peers are on the floor but not transmitting.
     */
    fun transmitting(id: String, floor: IntercomState): Boolean =
        id in floor.peerIds && floor.phase in setOf(IntercomPhase.CONNECTING, IntercomPhase.TALKING)

    // Disabled during a call or while a destination is armed; otherwise enabled
    // while transmitting, or when the device is live and the floor is idle.
    fun enabled(
        state: ConnectionState,
        id: String,
        floor: IntercomState,
        callActive: Boolean,
        armed: Boolean,
    ): Boolean = !callActive && !armed && (transmitting(id, floor) ||
        (DeviceActions.live(state) && floor.phase == IntercomPhase.IDLE))

    /**
     * A device not on the floor reads as ready whatever the phase; an IDLE floor gives the same
     * label.
     */
    fun label(name: String, id: String, floor: IntercomState): String = when {
        id !in floor.peerIds -> "Ready — Tap to Talk"
        floor.phase == IntercomPhase.CONNECTING -> "Connecting to $name…"
        floor.phase == IntercomPhase.TALKING -> "Talking — Tap to Stop"
        floor.phase == IntercomPhase.LISTENING -> "Listening to $name…"
        floor.phase == IntercomPhase.FINISHING -> "Finishing…"
        else -> "Ready — Tap to Talk"
    }
}
