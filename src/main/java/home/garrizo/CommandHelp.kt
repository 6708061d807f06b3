/*
 * Detects requests for help and builds the list of example phrases shown in reply. examples fills
 * fixed phrases with the first household name and the first station, and varies them for personal
 * devices. It then appends registry examples that the Edition allows, and drops memory phrases
 * when AI memory is not allowed.
 */
package home.garrizo

object CommandHelp {
    /** Recognizes requests to list the available commands. */
    fun matches(text: String): Boolean = when (StationWakeWords.normalize(text)) {
        "list commands", "show commands", "show me the commands", "what can i say", "help", "help me" -> true
        else -> false
    }

    /** Example phrases for the command list. */
    fun examples(
        names: List<String>,
        personal: Boolean,
        ai: Boolean,
        stations: List<String> = emptyList(),
    ): List<String> = buildList {
        // Call, chime, tell and message examples use the first name, whether it belongs to a
        // person or a station.
        val person = names.firstOrNull()
        if (person != null) {
            add("Call $person"); add("Chime $person"); add("Tell $person dinner is ready"); add("Leave $person a message")
        }
        // The arrival example needs a name that matches no station, ignoring case; with names
        // ["Kitchen","Robin"] and stations ["Kitchen"] it uses Robin.
        names.firstOrNull { name -> stations.none { it.equals(name, true) } }?.let {
            add("Leave $it a message when they get home")
        }
        add("Tell everyone dinner is ready"); add("Who is home?")
        add("Is anyone home?")
        add("What day is it?")
        add("What time is it?")
        add("What is the date?")
        add("Save appointment")
        add("What appointments do I have?")
        add("What is my next appointment?")
        add("Delete appointment dentist")
        add("Delete reminder buy milk")
        add("Delete all reminders")
        add("Delete all appointments")
        add("What reminders do I have?")
        add("Check for updates")
        add("Update app")
        if (personal) {
            add("Arm when I leave"); add("Cancel leaving"); add("I am leaving home"); add("I am home")
        } else {
            add("Security on here"); add("Security off here")
        }
        // Per-station security examples appear only when at least one station is given.
        stations.firstOrNull()?.let { add("Security on $it"); add("Security off $it") }
        add("Security on everywhere"); add("Security off everywhere")
        add("Repeat that"); add("Stop"); add("Cancel"); add("End call"); add("Mute"); add("Unmute"); add("Answer / Decline — when a call rings")
        // Vision examples need both the ai flag and the VISION capability.
        if (ai && Edition.allows(Capability.VISION)) {
            add("What can you see?")
            add("Ask any AI question")
        }
        add("Which devices are online?")
        add("Is the AI running?")
        add("Set a timer for ten minutes")
        add("How much time is left?")
        add("Remember that the spare batteries are in the kitchen drawer")
        add("Where are the spare batteries?")
        // Registry commands must be allowed by the Edition, have a non-blank example, and list the
        // matching role.
        LocalCommandRegistry.commands.filter {
            Edition.allows(Edition.actionCapability(it.code)) &&
                it.example.isNotBlank() &&
                it.roles.contains(if (personal) "PERSONAL" else "STATION")
        }.forEach { definition ->
            if (!definition.example.contains("{device}") || names.isNotEmpty())
                // {device} is replaced with the first name; examples with the placeholder are
                // skipped when there are no names.
                add(definition.example.replace("{device}", names.firstOrNull().orEmpty()))
        }
        // Removal runs after every addition, so registry examples that start with "Remember " are
        // dropped too.
        if (!Edition.allows(Capability.AI_MEMORY)) {
            removeAll {
                it.startsWith("Remember ") ||
                    it == "Where are the spare batteries?" ||
                    it == "Is the AI running?"
            }
        }
        // Added after the filtering, so the command list itself is always offered.
        add("List commands")
    }
}
