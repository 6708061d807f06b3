/*
 * Turns recognized text into an AssistantAction by trying parsers in a fixed order, where the
 * first hit wins. raw tries bare prompts, AssistantWords, Commands, ChatWords, a visual-question
 * check, and the appointment phrase. fast then checks device targets against household names,
 * rewriting or clarifying as needed.
 */
package home.garrizo

object HybridCommandRouting {
    fun fast(
        text: String,
        home: Home,
        recent: AssistantAction? = null,
    ): AssistantAction? {
        // Non-actionable text yields NONE instead of null, so callers can tell it apart from "no
        // fast parse".
        if (!CommandSafety.actionable(text)) return AssistantAction("NONE")
        val action = raw(text, home, recent) ?: return null
        // Only these actions name a device, so other actions skip target checks.
        if (action.action !in setOf("CALL", "SPOKEN", "MESSAGE", "VOICE_MESSAGE", "STATUS", "CHIME")) return action
        if (action.target.isBlank()) return AssistantAction("CLARIFY", text = "Which device?")
        // For a group target, SPOKEN becomes a broadcast SAY, and CALL needs one device; other
        // actions pass through at the next check.
        if (action.target.lowercase() in setOf("everyone", "household", "all")) {
            if (action.action == "SPOKEN") return action.copy(action = "SAY", target = "")
            if (action.action == "CALL") return AssistantAction("CLARIFY", text = "Which single device should I call?")
        }
        if (action.target.lowercase() in setOf("everyone", "household", "all")) return action
        val match = HouseholdModel.named(home, action.target)
        if (match.destination == null) return AssistantAction("CLARIFY", text = "I couldn't find ${action.target}. Which household device?")
        // A non-null destination implies exactly one match, whose canonical name replaces the
        // spoken target.
        return action.copy(target = match.matches.single().name)
    }

    private fun raw(
        text: String,
        home: Home,
        recent: AssistantAction?,
    ): AssistantAction? {
        // Only a bare "call" or "remind me" triggers these prompts.
        if (text.trim().trimEnd(*charArrayOf()).lowercase() in setOf("call", "remind me")) {
            return AssistantAction("CLARIFY", text = if (text.startsWith("call", true)) "Which device?" else "What should I remind you about, and when?")
        }
        AssistantWords.parse(
            text,
            recent,
            HouseholdModel.names(home).map { it.name } + home.aliases.keys,
        )?.let { return it }
        val command = Commands.parse(text, home)
        // Command actions are renamed for the assistant; unlisted actions fall through to chat
        // parsing.
        when (command.action) {
            "TALK" -> return AssistantAction("CALL", command.target)
            "TELL" -> return AssistantAction("SPOKEN", command.target, command.text)
            "ANNOUNCE" -> return AssistantAction("SAY", text = command.text)
            "MESSAGE" -> return AssistantAction("VOICE_MESSAGE", command.target, arrival = command.arrival)
            "REPEAT", "UNMUTE", "END", "MUTE", "STOP", "CHIME" -> return AssistantAction(command.action, command.target, command.text)
        }
        // Only SEND results become MESSAGE; other chat results fall through to the remaining
        // checks.
        ChatWords.parse(text, home)?.let { if (it.action == "SEND") return AssistantAction("MESSAGE", it.target, it.text) }
        if (VisionQuestionRouting.visual(text)) return AssistantAction("VISION", text = text)
        if (StationWakeWords.normalize(text) == "save appointment") return AssistantAction("APPOINTMENT_DIALOG")
        return null
    }
}
