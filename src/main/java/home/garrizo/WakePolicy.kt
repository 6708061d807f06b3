/*
 * Chooses the listening mode from app and call state, with a cooldown window that forces OFF.
 */
package home.garrizo

class WakePolicy {
    var until = 0L
    fun mode(enabled: Boolean, authorized: Boolean, command: Boolean, speaking: Boolean, call: String?, busy: Boolean, now: Long) = when {
        // Any blocking flag or an unexpired cooldown beats the call state. For example,
        // cooldown(1_000) sets until to 3_000, so now = 2_999 gives OFF.
        !enabled || !authorized || command || speaking || now < until -> WakeMode.OFF
        call == "INCOMING" -> WakeMode.ANSWER
        call == "CONNECTED" -> WakeMode.END
        call == null && busy -> WakeMode.OFF
        call == null -> WakeMode.WAKE
        else -> WakeMode.OFF
    }
    fun cooldown(now: Long) { until = now + WakeConfig.COOLDOWN_MS }
}
