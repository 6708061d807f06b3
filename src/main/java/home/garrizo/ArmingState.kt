/*
 * Immutable arming snapshot whose defaults describe an unready, disarmed, idle state.
 */
package home.garrizo

data class ArmingState(
    val ready: Boolean = false,
    val armed: Boolean = false,
    val recording: Boolean = false,
    val detail: String = "Arming disabled",
    val clips: Int = 0,
)
