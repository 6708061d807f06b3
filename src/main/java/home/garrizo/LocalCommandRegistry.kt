/*
 * Describes every local command the assistant can run, and turns a user utterance and a language
 * model's JSON reply into a checked AssistantAction. relevant narrows the fixed commands list with
 * keyword patterns; promptFor and examplesFor then render only that subset as prompt text, while
 * prompt renders all of it compactly. decode parses the model's reply in either a flat or a
 * structured shape and returns an action keyed by the short code, and validate then checks that
 * action against the caller's device role. The list never changes after initialisation, so the
 * lookups involve no shared mutable state.
 */
package home.garrizo

import org.json.JSONObject

object LocalCommandRegistry {
    /**
     * Shared argument lists, joined with + where a command takes both a device and literal text.
     */
    private val device = listOf(arg("device", required = true))
    private val literal = listOf(arg("message", required = true))
    /**
     * Each definition has an id, which the structured proposal names, and a shorter code, which
     * AssistantAction carries and byCode looks up. Codes are distinct across the list, and
     * relevant and prompt keep this declaration order.
     */
    val commands: List<LocalCommandDefinition> = listOf(
        define("CALL_DEVICE", "CALL", "Start a call/intercom conversation with one trusted household device", device, setOf("RECORD_AUDIO"), example = "Get {device} on the intercom"),
        define("ANNOUNCE_DEVICE", "SPOKEN", "Speak literal words through the named device; tell/say means speech, never chat", device + literal, example = "Tell {device} to hurry up"),
        define("ANNOUNCE_HOUSEHOLD", "SAY", "Speak a literal announcement to everyone", literal, example = "Tell everyone dinner is ready"),
        define("SEND_MESSAGE", "MESSAGE", "Send literal text chat to a device; device may be everyone for household chat", device + literal, example = "Text {device} that dinner is ready"),
        define("READ_MESSAGES", "READ_CHAT", "Read actual received messages aloud"),
        define("UNREAD_MESSAGES", "UNREAD_CHAT", "Count actual unread messages"),
        define("REPLY_MESSAGE", "REPLY_CHAT", "Reply with literal text to the current chat conversation", literal),
        define("COMPOSE_VOICE_MESSAGE", "VOICE_MESSAGE", "Open the existing voice/message composer; arrival applies only to a personal device", device + arg("arrival", type = "boolean"), setOf("RECORD_AUDIO")),
        define("END_CALL", "END", "End the current call"),
        define("ANSWER_CALL", "ANSWER", "Answer a ringing call", permissions = setOf("RECORD_AUDIO")),
        define("REJECT_CALL", "DECLINE", "Reject a ringing call"),
        define("STOP_AUDIO", "STOP", "Stop current audio"),
        define("MUTE_CALL", "MUTE", "Mute the active call microphone"),
        define("UNMUTE_CALL", "UNMUTE", "Unmute the active call microphone"),
        define("CHIME_DEVICE", "CHIME", "Play the existing chime on a household device", device),
        define("REPEAT_MESSAGE", "REPEAT", "Repeat the last received spoken message"),
        define("DEVICE_STATUS", "STATUS", "Check actual household device connectivity/version; cannot infer health, emotions or room occupancy", device, example = "How's {device} doing?"),
        define("HOUSEHOLD_STATUS", "DEVICES", "List actual household device availability"),
        define("AI_STATUS", "AI_STATUS", "Check the trusted text AI host"),
        define("CHECK_UPDATES", "UPDATES", "Check app updates using the existing updater"),
        define("VISION_CAPTURE", "VISION", "Answer a local foreground camera question with the selected Vision provider. Never activate a remote station camera", listOf(arg("question"), arg("camera", choices = setOf("front", "back"))), setOf("CAMERA"), example = "Look through the back camera"),
        define("CREATE_TIMER", "TIMER", "Create a local timer; when must quote the requested duration", listOf(arg("when", required = true))),
        define("CREATE_REMINDER", "REMINDER", "Save a local reminder; description and when must come from the request", listOf(arg("description", required = true), arg("when", required = true)), example = "Remind me tomorrow at 9 AM to buy milk"),
        define("LIST_REMINDERS", "TIMERS", "List saved local reminders/timers", example = "What reminders do I have?"),
        define("DELETE_REMINDER", "DELETE_REMINDER", "Delete an actual saved reminder by literal query; explicit all requires confirmation", listOf(arg("query"), arg("all", type = "boolean")), confirmation = "bulk", example = "Remove the reminder about milk"),
        define("DELETE_TIMER", "DELETE_TIMER", "Delete an actual timer; explicit all requires confirmation", listOf(arg("query"), arg("all", type = "boolean")), confirmation = "bulk"),
        define("CREATE_APPOINTMENT", "APPOINTMENT", "Save a local calendar appointment; date and time must be explicit. Does not book external services or set an alarm", listOf(arg("description", required = true), arg("date", required = true), arg("when", required = true)), confirmation = "always", example = "Save a dentist appointment tomorrow at 9 AM"),
        define("LIST_APPOINTMENTS", "APPOINTMENTS", "List actual saved local appointments, optionally today/tomorrow or an explicit date", listOf(arg("date")), example = "What's on my calendar tomorrow?"),
        define("DELETE_APPOINTMENT", "DELETE_APPOINTMENT", "Delete a saved local appointment by literal query; explicit all requires confirmation", listOf(arg("query"), arg("all", type = "boolean")), confirmation = "bulk", example = "Delete appointment dentist"),
        define("SAVE_APPOINTMENT_DIALOG", "APPOINTMENT_DIALOG", "Start the existing guided appointment entry"),
        define("REMEMBER_FACT", "REMEMBER", "Explicitly save household memory", listOf(arg("description", required = true))),
        define("RECALL_FACT", "RECALL", "Query explicit household memory", listOf(arg("query", required = true))),
        define("FORGET_FACT", "FORGET", "Remove explicitly named household memory", listOf(arg("query", required = true)), confirmation = "always"),
        define("ARM_DEVICE", "ARM", "Arm an existing station or all stations; requires existing station permissions", device, confirmation = "always"),
        define("DISARM_DEVICE", "DISARM", "Disarm an existing station or all stations", device, confirmation = "always"),
        define("SET_HOME", "HOME", "Mark this personal device home", roles = setOf("PERSONAL")),
        define("SET_AWAY", "AWAY", "Mark this personal device away", roles = setOf("PERSONAL")),
        define("SHOW_COMMANDS", "HELP", "Show supported command examples"),
        define("LOCAL_CLOCK", "CLOCK", "Answer current local time/day/date", listOf(arg("question", required = true))),
        define("CLARIFY", "CLARIFY", "Ask a short question when action, target or required details are ambiguous", listOf(arg("question"))),
        define("NONE", "NONE", "Ordinary conversation; do not perform any command")
    )

    /**
     * Defaults give an optional argument with no fixed choices; only the type "boolean" is ever
     * treated specially, and any other type string is checked as a JSON string.
     */
    private fun arg(
        name: String,
        required: Boolean = false,
        type: String = "string",
        choices: Set<String> = emptySet()
    ) = CommandArgument(name, required, type, choices)

    /**
     * By default a command has no arguments, permissions or confirmation and is allowed on both
     * PERSONAL and STATION devices. Roles come before permissions in the constructor call, unlike
     * in this parameter list.
     */
    private fun define(
        id: String,
        code: String,
        description: String,
        args: List<CommandArgument> = emptyList(),
        permissions: Set<String> = emptySet(),
        confirmation: String = "none",
        roles: Set<String> = setOf("PERSONAL", "STATION"),
        example: String = ""
    ) = LocalCommandDefinition(id, code, description, args, roles, permissions, confirmation, example)

    /**
     * Returns null for an unknown code; decode and validate turn that null into an error.
     */
    fun byCode(code: String) = commands.firstOrNull { it.code == code }

    /**
     * Verbose per-command line, for example "VISION_CAPTURE(question optional string,camera
     * optional string front|back): Answer a local ..." with the full description kept.
     */
    private fun promptFor(definition: LocalCommandDefinition): String {
        val arguments = definition.arguments.joinToString(",") {
            buildString {
                append(it.name)
                append(if (it.required) " required" else " optional")
                append(if (it.type == "boolean") " boolean" else " string")
                if (it.choices.isNotEmpty()) append(' ').append(it.choices.joinToString("|"))
            }
        }
        return "${definition.id}($arguments): ${definition.description}"
    }

    fun decode(raw: String): AssistantAction {
        // Strips a surrounding Markdown code fence, with or without a json tag, so a fenced reply
        // parses like a bare object.
        val cleaned = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        // The size cap is checked before any JSON parsing happens.
        require(cleaned.length <= 4000) { "Command proposal is too large" }
        val json = JSONObject(cleaned)
        // Flat shape: the action holds a code, not an id, and the only other fields allowed are
        // target, text and time.
        if (!json.has("arguments")) {
            require(json.keys().asSequence().all { it in setOf("action", "target", "text", "time") }) { "Unexpected command fields" }
            // Flat proposal without an arguments object, limited to registered codes.
            val code = json.getString("action")
            // CANCEL_TIMER is accepted here even though no definition has that code.
            require(byCode(code) != null || code == "CANCEL_TIMER") { "Unregistered command" }
            // A present field must be a JSON string, so a number or boolean for time is rejected
            // instead of being turned into text.
            listOf("target", "text", "time").forEach { require(!json.has(it) || json.get(it) is String) { "Invalid $it type" } }
            // CANCEL_TIMER becomes DELETE_TIMER, whose code matches its id. It deletes all timers
            // only when text is exactly "all"; the target and time fields are dropped.
            val action = when (code) {
                "CANCEL_TIMER" -> AssistantAction("DELETE_TIMER", all = json.optString("text") == "all")
                else -> AssistantAction(code, json.optString("target"), json.optString("text"), json.optString("time"))
            }
            // optString yields "" for absent fields, so missing fields pass. Target and time are
            // capped at 100 characters, text at 1500.
            require(action.target.length <= 100 && action.text.length <= 1500 && action.time.length <= 100)
            // Codes whose whole purpose is literal content must carry non-blank text; other codes
            // may have empty text.
            require(code !in setOf("MESSAGE", "SPOKEN", "SAY", "REMEMBER", "RECALL", "FORGET") || action.text.isNotBlank()) {
                "Missing message or fact"
            }
            return action
        }
        // Structured shape: the action holds a definition id, and every parameter sits inside the
        // arguments object.
        require(json.keys().asSequence().all { it in setOf("action", "arguments") }) { "Unexpected command fields" }
        // Unlike the require checks, which throw IllegalArgumentException, error throws
        // IllegalStateException.
        val definition = commands.singleOrNull { it.id == json.getString("action") } ?: error("Unregistered command")
        // Throws JSONException if arguments is present but not an object.
        val arguments = json.getJSONObject("arguments")
        // Any key the definition does not declare is rejected, so a device argument on
        // CREATE_TIMER fails.
        require(arguments.keys().asSequence().all { key -> definition.arguments.any { it.name == key } }) { "Unexpected command argument" }
        definition.arguments.forEach { spec ->
            if (spec.required) require(arguments.has(spec.name) && arguments.optString(spec.name).isNotBlank()) { "Please specify ${spec.name}." }
            if (arguments.has(spec.name)) {
                val value = arguments.get(spec.name)
                // Boolean arguments must be real JSON booleans, so the string "true" for all is
                // rejected; every other argument must be a JSON string.
                require(if (spec.type == "boolean") value is Boolean else value is String) { "Invalid ${spec.name} type" }
                if (value is String) {
                    require(value.length <= 1500)
                    // Choices match exactly, so camera must be "front" or "back", and "Front"
                    // fails.
                    require(spec.choices.isEmpty() || value in spec.choices) { "Invalid ${spec.name}" }
                }
            }
        }
        // Returns the first non-blank value among the given names, or "". Each definition declares
        // at most one of message, description, query and question, so text takes whichever one it
        // has.
        fun value(vararg names: String) = names.asSequence().map { arguments.optString(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        // The result carries the code, not the id, so validate and later byCode lookups see the
        // same value that the flat shape produces.
        val code = definition.code
        return AssistantAction(
            action = code,
            target = value("device"),
            text = value("message", "description", "query", "question"),
            time = value("when"),
            date = value("date"),
            camera = value("camera"),
            all = arguments.optBoolean("all"),
            arrival = arguments.optBoolean("arrival")
        )
    }

    /**
     * Chooses a subset of commands from keyword patterns. Most patterns are plain substrings, so
     * "Remind me to call Sam" matches both the reminder and call groups and offers both sets of
     * commands.
     */
    fun relevant(text: String): List<LocalCommandDefinition> {
        val lower = text.lowercase()
        // NONE and CLARIFY are always offered, so the result is never empty.
        val codes = mutableSetOf("NONE", "CLARIFY")
        if (Regex("call|intercom|connect|in touch|line|word with|speak|talk|ring|blower|cold|cool", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("CALL", "END", "ANSWER", "DECLINE", "MUTE", "UNMUTE"))
        if (Regex("tell|say|announce|broadcast|let .+ know|pass .+ on|relay", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("SPOKEN", "SAY"))
        if (Regex("message|text|chat|send|reply", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("MESSAGE", "VOICE_MESSAGE"))
        // Only this group uses word boundaries, so "already" does not count as read.
        if (Regex("\\b(read|unread|reply)\\b", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("READ_CHAT", "UNREAD_CHAT", "REPLY_CHAT"))
        // "forget" also appears in the memory group, so one word brings in both reminder deletion
        // and FORGET.
        if (Regex("remind|timer|ping|nudge|alert|forget", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("REMINDER", "TIMER", "TIMERS", "DELETE_REMINDER", "DELETE_TIMER"))
        if (Regex("appointment|calendar|schedule|book", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("APPOINTMENT", "APPOINTMENTS", "DELETE_APPOINTMENT", "APPOINTMENT_DIALOG"))
        if (Regex("camera|vision|see|in front|anyone in|anybody in|room empty", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.add("VISION")
        if (Regex("how(?:'s| is).+doing|online|offline|connected|devices|version|available", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("STATUS", "DEVICES"))
        if (Regex("ai.+running|ai.+hosting|ai.+online|ai status", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.add("AI_STATUS")
        if (Regex("remember|memory|forget|where.+(?:keys|put|left|batteries)", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("REMEMBER", "RECALL", "FORGET"))
        if (Regex("arm|disarm", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("ARM", "DISARM"))
        if (Regex("updates|updating", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.add("UPDATES")
        // "end" also matches inside "send", so a messaging request also offers STOP and END.
        if (Regex("stop|cancel|end|hang up", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("STOP", "END"))
        if (Regex("commands|help", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.add("HELP")
        if (Regex("time is it|day is it|date is it", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.add("CLOCK")
        if (Regex("i am home|i'm home|i am away|i'm away", RegexOption.IGNORE_CASE).containsMatchIn(lower)) codes.addAll(listOf("HOME", "AWAY"))
        // Filtering commands, rather than mapping the codes, keeps declaration order and ignores
        // any collected code that has no definition.
        return commands.filter { it.code in codes }
    }

    /**
     * Prompt lines for the relevant subset only, one per command.
     */
    fun promptFor(text: String): String = relevant(text).joinToString("\n") { promptFor(it) }

    /**
     * Few-shot examples keyed by code, with the current device name filled in. A command gets an
     * example line only if it is relevant and has an entry here.
     */
    fun examplesFor(text: String, device: String): String {
        val examples = buildMap {
            put("CALL", "Connect me with $device" to JSONObject().put("device", device))
            put("SPOKEN", "Pass on hello to $device" to JSONObject().put("device", device).put("message", "hello"))
            put("SAY", "Announce hello" to JSONObject().put("message", "hello"))
            put("MESSAGE", "Text $device hello" to JSONObject().put("device", device).put("message", "hello"))
            put("REMINDER", "Nudge me in five minutes to check the oven" to JSONObject().put("description", "check the oven").put("when", "in five minutes"))
            put("TIMERS", "Read out my reminders" to JSONObject())
            put("DELETE_REMINDER", "Get rid of the reminder about the oven" to JSONObject().put("query", "oven"))
            put("DELETE_APPOINTMENT", "Remove appointment haircut" to JSONObject().put("query", "haircut"))
            put("APPOINTMENT", "Add an appointment for haircut today at 5 PM" to JSONObject().put("description", "haircut").put("date", "today").put("when", "5 PM"))
            put("APPOINTMENTS", "Show my calendar for today" to JSONObject().put("date", "today"))
            put("VISION", "Describe the view through the front camera" to JSONObject().put("camera", "front").put("question", "Describe the view through the front camera"))
            put("STATUS", "Check $device" to JSONObject().put("device", device))
            put("AI_STATUS", "Check AI status" to JSONObject())
            put("DEVICES", "List connected devices" to JSONObject())
        }
        // Each line pairs an utterance with a structured proposal, using the definition id and an
        // arguments object as decode's second branch expects. For "call" with device Kitchen this
        // gives "Connect me with Kitchen" with action CALL_DEVICE and device Kitchen. The NONE and
        // CLARIFY examples are always added at the end.
        return relevant(text).mapNotNull { definition ->
            examples[definition.code]?.let { "${it.first} => ${JSONObject().put("action", definition.id).put("arguments", it.second)}" }
        }.joinToString("\n") + "\nWhat is a camera? => {\"action\":\"NONE\",\"arguments\":{}}\nConnect me => {\"action\":\"CLARIFY\",\"arguments\":{\"question\":\"Which device?\"}}"
    }

    /**
     * Expects an action keyed by code, as decode returns it. The role check rejects SET_HOME and
     * SET_AWAY when the role is "STATION".
     */
    fun validate(action: AssistantAction, role: String) {
        val definition = byCode(action.action) ?: error("Unregistered command")
        require(role in definition.roles) { "This command applies to personal devices, not stationary stations" }
        // Repeats decode's length caps and adds a 100-character cap on date, which only the
        // structured shape fills.
        require(action.target.length <= 100 && action.text.length <= 1500 && action.time.length <= 100 && action.date.length <= 100)
        // An empty camera means no camera was chosen; any other value must be one of the two
        // declared choices.
        require(action.camera in setOf("", "front", "back"))
    }

    /**
     * Compact listing of every command. The description is cut at the first semicolon and then to
     * 92 characters, so VISION_CAPTURE, which has no semicolon, is cut inside its second sentence
     * just after "activate".
     */
    fun prompt(): String = commands.joinToString("\n") { command ->
        val args = command.arguments.joinToString(",") {
            buildString {
                // "!" marks a required argument and "?" an optional one, so DELETE_REMINDER
                // renders as "DELETE_REMINDER(query?,all?:bool)".
                append(it.name); append(if (it.required) '!' else '?')
                if (it.type == "boolean") append(":bool")
                // Choices follow a colon, as in "camera?:front|back".
                if (it.choices.isNotEmpty()) append(':').append(it.choices.joinToString("|"))
            }
        }
        "${command.id}($args): ${command.description.substringBefore(';').take(92)}"
    }
}
