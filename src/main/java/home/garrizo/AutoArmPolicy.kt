/*
 * Decides when to arm or disarm automatically from repeated presence readings. update returns true
 * after the personal device has been away for awayMs, following a confirmed home stay. It returns
 * false once the device has been present for homeMs, and null when nothing should change. After a
 * manual override, disarming waits until an absence is seen, through either personalUnavailable or
 * update.
 */
package home.garrizo

class AutoArmPolicy(private val awayMs: Long = 300_000, private val homeMs: Long = 10_000) {
    private var awaySince: Long? = null
    private var homeSince: Long? = null
    private var override = false
    private var overrideSawAbsence = false
    private var seenHome = false

    fun manualOverride() {
        override = true
        overrideSawAbsence = false
        homeSince = null
    }

    fun personalUnavailable() {
        if (override) overrideSawAbsence = true
    }

    fun reset() {
        seenHome = false
        awaySince = null
        homeSince = null
        override = false
        overrideSawAbsence = false
    }

    fun update(
        now: Long,
        enabled: Boolean,
        networkHealthy: Boolean,
        personalPresent: Boolean,
    ): Boolean? {
        if (!enabled || !networkHealthy) {
            awaySince = null
            homeSince = null
            return null
        }
        if (personalPresent) {
            awaySince = null
            if (override && !overrideSawAbsence) return null
            // The first present reading sets homeSince. With homeMs 10_000, readings at 0 and
            // 9_999 return null, and a reading at 10_000 returns false.
            val first = homeSince ?: now.also { homeSince = it }
            if (now - first < homeMs) return null
            seenHome = true
            override = false
            return false
        }
        homeSince = null
        if (override) overrideSawAbsence = true
        // Arming needs an earlier confirmed home stay, so it cannot happen right after
        // construction or reset.
        if (!seenHome || override) return null
        val first = awaySince ?: now.also { awaySince = it }
        return if (now - first >= awayMs) true else null
    }
}
