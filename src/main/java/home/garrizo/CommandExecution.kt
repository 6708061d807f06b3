/*
 * Turns spoken input into a single call on CommandActions. execute parses the text with
 * Commands.parse, records trace events for parsing and execution, and routes each action to its
 * method. Person and station targets are resolved through HouseholdModel and checked for
 * availability before dispatch. Failures are reported through actions.status instead of being
 * thrown. endConversation and muteConversation are standalone guards that report a status line
 * when no suitable session exists.
 */
package home.garrizo

/** Dispatches parsed commands to [CommandActions]. */
object CommandExecution {
    /**
     * Calls end only when a session exists; otherwise it reports a status line.
     */
    fun endConversation(
        session: ConversationSession?,
        end: () -> Unit,
        status: (String) -> Unit,
    ) {
        if (session == null) {
            status("No active conversation.")
            return
        }
        end()
    }

    fun muteConversation(
        session: ConversationSession?,
        value: Boolean,
        toggle: () -> Unit,
        status: (String) -> Unit,
    ) {
        // A null session gives null here, which also differs from "CONNECTED", so both the missing
        // and the unconnected cases stop at this point, and session is non-null afterwards.
        if (session?.state != "CONNECTED") {
            status("No connected conversation.")
            return
        }
        // Toggles only when the current state differs, so muting an already muted call changes
        // nothing but still reports the status.
        if (session.muted != value) toggle()
        status(if (value) "Conversation muted" else "Conversation unmuted")
    }

    fun execute(
        input: String,
        home: Home,
        sender: String,
        actions: CommandActions,
        trace: (String, String) -> Unit = { _, _ -> },
    ) {
        // Traces a failure without returning; each caller returns right after it, which skips the
        // completion trace.
        fun stopExecution(reason: String) {
            trace("COMMAND_EXECUTION_FAILED", reason)
        }

        val command = Commands.parse(input, home)
        // Only these actions count as recognized; any other action is traced as unknown_intent and
        // answered with the usage hint.
        val actionable = command.action in setOf(
            "REPEAT", "STOP", "END", "MUTE", "UNMUTE", "PRESENCE", "ANYONE",
            "ANNOUNCE", "TALK", "TELL", "MESSAGE", "CHIME",
        )
        trace(if (actionable) "COMMAND_PARSED" else "COMMAND_PARSE_FAILED",
            if (actionable) command.action else "unknown_intent")
        if (actionable) trace("COMMAND_EXECUTION_STARTED", command.action)
        when (command.action) {
            "REPEAT" -> actions.repeatLast()
            "STOP" -> actions.stop()
            "END" -> actions.end()
            "MUTE" -> actions.mute(true)
            "UNMUTE" -> actions.mute(false)
            "PRESENCE", "ANYONE" -> actions.presence(command.action == "ANYONE")
            "ANNOUNCE" -> actions.announce(Destination.Everyone, command.text)
            "TALK", "TELL", "MESSAGE", "CHIME" -> {
                // "everyone" and "household" mean the whole home only for TELL and CHIME; a TALK
                // or MESSAGE with that target goes through the name lookup like any other.
                val destination = if (
                    command.action in setOf("TELL", "CHIME") &&
                    (command.target == "everyone" || command.target == "household")
                ) Destination.Everyone
                else HouseholdModel.named(home, command.target)
                    .also {
                        // An unresolved name reports the lookup's own error text and ends execute
                        // here.
                        if (it.destination == null) {
                            stopExecution("destination_unresolved")
                            return actions.status(it.error)
                        }
                    }.destination!!
                // An arrival message needs a Person destination, so "leave Kitchen a message when
                // they get home" is refused with a hint.
                if (command.action == "MESSAGE" && command.arrival && destination !is Destination.Person) {
                    return actions.status(
                        "Stations stay in place. Say leave ${command.target} a message for normal delivery."
                    )
                }
                // The fourth argument is true for TALK and CHIME and false for TELL and MESSAGE;
                // if the result is empty, the target is reported as unavailable.
                if (
                    HouseholdModel.resolve(
                        home, destination, sender,
                        command.action != "TELL" && command.action != "MESSAGE"
                    ).isEmpty()
                ) {
                    stopExecution("destination_unavailable")
                    return actions.status("${command.target} isn't available right now.")
                }
                when (command.action) {
                    "TALK" -> actions.call(destination)
                    "TELL" -> actions.tell(destination, command.text)
                    "CHIME" -> actions.chime(destination)
                    "MESSAGE" -> actions.compose(destination, command.arrival)
                }
            }
            else -> actions.status("Try ‘Call Lounge’, ‘Tell Robin dinner is ready’, ‘Tell everyone dinner is ready’, ‘Chime Kitchen’, or ‘Who is home?’")
        }
        // Reached only when no branch returned early, so a completion trace always follows a
        // successful dispatch.
        if (actionable) trace("COMMAND_EXECUTION_COMPLETED", "${command.action}:dispatch_returned")
    }
}
