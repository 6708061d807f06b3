/*
 * Immutable snapshot of pairing progress, code entered and outcome message.
 */
package home.garrizo

data class VisionPairingState(
    val busy: Boolean = false,
    val code: String = "",
    val message: String = "",
    val paired: Boolean = false
)
