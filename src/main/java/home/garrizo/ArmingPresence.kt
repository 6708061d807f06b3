/*
 * Turns a device's online flag and presence string into a three-way presence signal.
 */
package home.garrizo

object ArmingPresence {
    /** False only for an explicit away presence, true when online, otherwise unknown. */
    fun evidence(online: Boolean, presence: String): Boolean? =
        when {
            // AWAY is checked first, so an online device that reports AWAY still gives false.
            presence == "AWAY" -> false
            online -> true
            else -> null
        }
}
