/*
 * Detects a wave as a near-to-far transition from proximity samples, reporting every state change
 * by name and limiting activations with a cooldown.
 */
package home.garrizo

class WaveGesture(private val event: (String) -> Unit, private val activate: () -> Boolean) {
    private var near: Boolean? = null
    private var nearAt: Long? = null
    private var cooldownUntil = 0L

    fun reset() {
        near = null
        nearAt = null
    }

    fun sample(isNear: Boolean, now: Long) {
        val previous = near
        near = isNear
        if (previous != isNear) event(if (isNear) "PROXIMITY_NEAR" else "PROXIMITY_FAR")
        // The first sample after a reset only sets the state.
        if (previous == null) return
        if (isNear) {
            if (previous == false) nearAt = now
            return
        }
        val started = nearAt
        nearAt = null
        // A near-to-far transition only counts as a wave if the hand stayed near for 80..1500 ms.
        if (!previous || started == null || now - started !in 80..1_500) return
        if (now < cooldownUntil) return event("WAVE_COOLDOWN")
        event("WAVE_DETECTED")
        // The 3000 ms cooldown starts only when activate accepts. Example: near at 1000 and far at
        // 1300 is 300 ms, so the wave is detected and later waves are blocked until 4300.
        if (activate()) {
            cooldownUntil = now + 3_000
        } else {
            event("WAVE_IGNORED_BUSY")
        }
    }
}
