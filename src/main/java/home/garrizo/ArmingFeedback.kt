/*
 * Builds a status line for an arming result.
 */
package home.garrizo

object ArmingFeedback {

    fun format(name: String, armed: Boolean, detail: String): String =
        if (detail.startsWith(if (armed) "ARMED -" else "Disarmed -")) {
            "$name ${if (armed) "armed" else "disarmed"}"
        } else {
            "$name: $detail"
        }
}
