/*
 * The floor is granted only while idle, and tokens come from serial starting at 1, so 0 never
 * names a live owner. Every change except reset must present the current token, so a stale holder
 * cannot move or release a newer session. Observers can watch state as a flow.
 */
package home.garrizo

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Grants the intercom floor to one session at a time, identified by a token.
 */
internal class IntercomFloor {
    val state = MutableStateFlow(IntercomState())
    private var serial = 0L

    @Synchronized
    fun acquire(phase: IntercomPhase, names: String, peerIds: Set<String>): Long? {
        if (state.value.phase != IntercomPhase.IDLE) return null
        val token = ++serial
        state.value = IntercomState(token, phase, names, peerIds)
        return token
    }

    @Synchronized
    fun move(token: Long, phase: IntercomPhase): Boolean {
        if (state.value.token != token || state.value.phase == IntercomPhase.IDLE) return false
        state.value = state.value.copy(phase = phase)
        return true
    }

    @Synchronized
    fun beginTransmission(token: Long): Boolean {
        // Only CONNECTING may become TALKING. Any other phase or a stale token is refused.
        if (state.value.token != token || state.value.phase != IntercomPhase.CONNECTING) return false
        state.value = state.value.copy(phase = IntercomPhase.TALKING)
        return true
    }

    @Synchronized
    fun release(token: Long) {
        if (state.value.token == token) state.value = IntercomState()
    }

    /**
     * Clears the floor whatever token is held; state returns to token 0, so no issued token
     * matches any more.
     */
    @Synchronized
    fun reset() {
        ++serial
        state.value = IntercomState()
    }

    fun owns(token: Long): Boolean = state.value.token == token && state.value.phase != IntercomPhase.IDLE
}
