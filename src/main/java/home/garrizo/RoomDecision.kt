/*
 * The outcome of one sample: a reason code, plus an optional change box and detector evidence.
 */
package home.garrizo

data class RoomDecision(
    val reason: String,
    val box: ChangeBox? = null,
    val detector: PersonEvidence? = null,
)
