/*
 * Maps spoken phrases to call actions and checks whether listening or an action is allowed in the
 * current call state.
 */
package home.garrizo

internal object CallControl {
    fun canListen(state: String?, floor: IntercomPhase): Boolean = when (state) {
        "INCOMING" -> floor == IntercomPhase.CONNECTING
        // With no call in progress, listening is allowed only while the intercom is idle.
        null -> floor == IntercomPhase.IDLE
        else -> false
    }

    /**
     * Ignores case, outer spaces and trailing periods, question marks or exclamation marks, so
     * "Hang up!" gives END.
     */
    fun action(text: String): String? = when (text.trim().lowercase().trimEnd('.', '?', '!')) {
        "answer call", "answer the call", "accept", "accept the call", "answer" -> "ANSWER"
        "reject", "reject the call", "decline", "decline the call" -> "DECLINE"
        "end call", "end the call", "hang up", "end this call", "end conversation" -> "END"
        else -> null
    }

    fun allowed(action: String, state: String?): Boolean = when (action) {
        "ANSWER", "DECLINE" -> state == "INCOMING"
        "END" -> state != null
        else -> false
    }
}
