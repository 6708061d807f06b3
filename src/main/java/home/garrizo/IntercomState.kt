/*
 * This is a snapshot of the floor, and its defaults describe the idle floor with token 0.
 */
package home.garrizo

internal data class IntercomState(
    val token: Long = 0,
    val phase: IntercomPhase = IntercomPhase.IDLE,
    val names: String = "",
    val peerIds: Set<String> = emptySet(),
)
