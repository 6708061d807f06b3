/*
 * Turns power-connected readings into delayed LOST, RESTORED and UNSTABLE notices plus diagnostic
 * tags. update applies each reading after running tick, and tick can also be called on its own to
 * fire a passed deadline. Both change the same state, so now should not go backwards between
 * calls.
 */
package home.garrizo

class PowerNotifications {
    var powered: Boolean? = null
        private set
    var unstable = false
        private set
    private var warned = false
    private var changedAt = 0L
    private var cooldownUntil = 0L
    private var lossConfirmed = false
    private val losses = ArrayDeque<Long>()
    /**
     * A loss waits 10 s unless it is already confirmed or the power is unstable. A restore waits
     * only after a warning: 10 s if unstable, otherwise 5 s.
     */
    val deadline: Long? get() = when {
        powered == false && !unstable && !lossConfirmed -> changedAt + 10_000
        powered == true && (unstable || warned) -> changedAt + if (unstable) 10_000 else 5_000
        else -> null
    }

    fun update(
        station: Boolean,
        connected: Boolean,
        now: Long
    ): Output {
        // Leaving station mode keeps changedAt and cooldownUntil, so the UNSTABLE cooldown still
        // applies afterwards.
        if (!station) {
            powered = null
            unstable = false
            warned = false
            lossConfirmed = false
            losses.clear()
            return Output()
        }
        // A deadline that has come due fires before the new reading, so its notice is returned
        // even if power changed in the same call.
        val accepted = tick(now)
        if (powered == connected) return accepted
        val notices = accepted.notices.toMutableList()
        val diagnostics = accepted.diagnostics.toMutableList()
        val previous = powered
        val duration = now - changedAt
        powered = connected
        changedAt = now
        if (!connected) {
            lossConfirmed = false
            if (previous != null) losses += now
            while (losses.isNotEmpty() && now - losses.first() > 30_000L) losses.removeFirst()
            // Example: losses at 0, 8000 and 20000 all stay within the 30 s window, so the third
            // one sets unstable and, outside the cooldown, sends UNSTABLE and blocks another until
            // 320000.
            if (losses.size >= 3 && !unstable) {
                unstable = true
                diagnostics += "POWER_FLAP_DETECTED count=${losses.size} windowMs=30000"
                if (now >= cooldownUntil) {
                    notices += "UNSTABLE"
                    warned = true
                    cooldownUntil = now + 300_000
                    diagnostics += "POWER_UNSTABLE_WARNING_SENT"
                } else {
                    diagnostics += "POWER_NOTIFICATION_SUPPRESSED reason=unstable_cooldown"
                }
            } else if (!unstable) {
                diagnostics += "POWER_LOSS_PENDING"
            }
        } else if (previous != null) {
            // A restore before any notice, such as 4000 ms after a loss, is only logged and leaves
            // no deadline.
            if (!warned && !unstable) diagnostics += "POWER_GLITCH_SUPPRESSED durationMs=$duration"
            if (warned || unstable) diagnostics += "POWER_RESTORE_PENDING"
        }
        return Output(notices, diagnostics)
    }

    fun tick(now: Long): Output {
        val pending = deadline ?: return Output()
        if (now < pending) return Output()
        if (powered == false) {
            lossConfirmed = true
            if (warned) return Output()
            warned = true
            return Output(listOf("LOST"), listOf("POWER_LOSS_CONFIRMED"))
        }
        val notices = if (warned) listOf("RESTORED") else emptyList()
        warned = false
        unstable = false
        lossConfirmed = false
        losses.clear()
        return Output(notices, listOf("POWER_RESTORED_STABLE"))
    }

    data class Output(
        val notices: List<String> = emptyList(),
        val diagnostics: List<String> = emptyList()
    )
}
