/*
 * Turns a spoken transcript into an AssistantAction by running a fixed sequence of matchers and
 * returning the first hit, or null when none applies. parse normalises punctuation and strips
 * polite openers, then defers to NaturalCommands and MemoryQuestions before its own phrase sets
 * and regexes for calls, messages, presence, diagnostics, timers and memory. The optional context
 * is the previous action, which lets "call it" or "tell Sam too" reuse its target or text. The
 * names list lets directed messages split a recipient from the message body. candidate is a
 * cheaper keyword test that guesses whether a transcript is worth parsing at all.
 */
package home.garrizo

object AssistantWords {

    fun parse(transcript: String, context: AssistantAction? = null, names: List<String> = emptyList()): AssistantAction? {
        // Example: "  Hang up!  " becomes "Hang up". Curly apostrophes are straightened so that
        // the "what's" and "i'd" patterns below can match.
        val normalised = transcript.trim().trimEnd('.', '!', '?').replace('’', '\'')
        // polite opener removed, original case kept
        val request = normalised
            .replaceFirst(Regex("^(?:please |(?:can|could|would|will) you (?:please )?)", RegexOption.IGNORE_CASE), "")
        // Example: "Actually, please hang up" keeps its "please" in request because the opener is
        // not leading, then loses "actually, " and "please " here to give "hang up".
        val text = request
            .lowercase().removePrefix("actually, ").removePrefix("actually ").removePrefix("please ").trim()
        // polite also drops "i want to" and "i'd like to", so "i'd like to hang up" reaches the
        // "hang up" set below; no IGNORE_CASE is needed because text is already lowercase.
        val polite = text
            .replaceFirst(Regex("^(?:can|could|would|will) you (?:please )?"), "")
            .removePrefix("i want to ").removePrefix("i'd like to ")
        // Order matters: these two see the case-preserved request and win over every rule below.
        NaturalCommands.parse(request)?.let { return it }
        MemoryQuestions.query(request, context)?.let { return AssistantAction("RECALL", "", it) }

        // call control
        CallControl.action(polite)?.let { return AssistantAction(it) }
        if (polite in setOf("call it", "call them", "call that room", "connect me to it")) {
            // With no previous action the target is an empty string rather than null.
            val target = context?.target ?: ""
            return AssistantAction("CALL", target)
        }

        // repeat the last spoken instruction to someone else
        Regex("^(tell|message) (.+?) (?:too|also|as well)$").matchEntire(polite)?.let {
            val mode = if (it.groupValues[1] == "tell") "SPOKEN" else "MESSAGE"
            // The earlier text is reused only after a MESSAGE, SAY or SPOKEN action; otherwise the
            // body is "".
            val lastText = if (context?.action in setOf("MESSAGE", "SAY", "SPOKEN")) context?.text else null
            return AssistantAction(mode, it.groupValues[2], lastText ?: "")
        }

        // intercom calls: natural phrasings for starting a call with someone
        Regex("^(?:connect me to|put me through to|call|speak to|speak with|have a word with|have a chat with|talk to someone in|talk to) (?:the )?(.+)$").matchEntire(polite)?.let {
            return AssistantAction("CALL", it.groupValues[1])
        }
        Regex("^get (.+?) on the line$").matchEntire(polite)?.let {
            return AssistantAction("CALL", it.groupValues[1])
        }
        if (polite in setOf("end the call", "hang up", "end this call", "disconnect the call")) return AssistantAction("END")
        if (polite in setOf("stop speaking", "stop talking", "cancel that", "never mind")) return AssistantAction("STOP")
        // house-wide announcements
        val houseAnnouncement = Regex("^(?:tell everyone|let (?:the )?whole house know|announce(?: that)?) (.+)$", RegexOption.IGNORE_CASE)
            .matchEntire(request.replaceFirst(Regex("^(?:please |(?:can|could|would) you )", RegexOption.IGNORE_CASE), ""))
        houseAnnouncement?.let { return AssistantAction("SAY", "", it.groupValues[1].removePrefix("that ")) }

        // directed message to a known name: "tell <name> ..." or "message <name> ..."
        Regex("^(tell|say to|message|text|send a message to) (.+)$", RegexOption.IGNORE_CASE).matchEntire(request)?.let {
            val rest = it.groupValues[2]
            // Longer names are tried first, so with names ["Sam", "Sam Jones"] the rest "Sam Jones
            // dinner's ready" targets "Sam Jones" with text "dinner's ready". A trailing space is
            // required, so a bare name falls through to later rules.
            val exactName = names.sortedByDescending { name -> name.length }.firstOrNull { name -> rest.startsWith("$name ", ignoreCase = true) }
            if (exactName != null) {
                val mode = if (it.groupValues[1].lowercase() in setOf("tell", "say to")) "SPOKEN" else "MESSAGE"
                return AssistantAction(mode, exactName, rest.substring(exactName.length).trim())
            }
        }

        // AI status comes before presence, which would read "is the ai online" as a device called "the ai".
        if (polite in setOf("is the ai running", "is ai running", "is jax hosting ai", "is the ai online", "check ai status")) return AssistantAction("AI_STATUS")
        // presence: "is my location app connected?" / "is everyone connected?"
        Regex("^(?:is|are) (.+?) (?:connected|online|available)$").matchEntire(polite)?.let {
            // Only these group names list all devices; any other subject becomes a STATUS query
            // for that subject.
            if (it.groupValues[1] in setOf("everyone", "all devices", "everybody")) return AssistantAction("DEVICES")
            return AssistantAction("STATUS", it.groupValues[1])
        }
        if (polite in setOf("which devices are online", "which devices are connected", "who is online", "which device is offline", "list devices", "is everyone connected")) return AssistantAction("DEVICES")
        // diagnostics, versions and updates
        Regex("^(?:why isn't|why is not|why did) (.+?) (?:responding|respond|disconnect|disconnected)$").matchEntire(polite)?.let { return AssistantAction("STATUS", it.groupValues[1]) }
        Regex("^what version is (.+?) running$").matchEntire(polite)?.let { return AssistantAction("STATUS", it.groupValues[1], "version") }
        Regex("^does (.+?) need updating$").matchEntire(polite)?.let { return AssistantAction("STATUS", it.groupValues[1], "updates") }
        if (polite in setOf("check for updates", "check app updates", "check application updates")) return AssistantAction("UPDATES")

        // scene and camera description
        Regex("^what(?:'s| is) happening in (.+)$").matchEntire(polite)?.let { return AssistantAction("VISION", it.groupValues[1], request) }

        // timers, reminders and memory
        if (polite.startsWith("set a timer") || polite.startsWith("start a timer") || polite.startsWith("set timer")) {
            // substringAfter defaults to "", so "set a timer" alone yields an empty duration; the
            // words are passed on unparsed as the fourth argument.
            val duration = polite.substringAfter("for ", "") // "five minutes" / "an hour and a half"
            return AssistantAction("TIMER", "", "", duration)
        }
        // The lazy first group stops at the first " to ": "remind me at six to call Mum" gives
        // text "call Mum" and time "at six".
        Regex("^remind me (.+?) to (.+)$", RegexOption.IGNORE_CASE).matchEntire(request)?.let { return AssistantAction("REMINDER", "", it.groupValues[2], it.groupValues[1]) }
        if (polite in setOf("how much time is left", "how long is left", "check my timer", "list timers", "what reminders do i have")) return AssistantAction("TIMERS")
        // The text is "all" only for the cancel-all phrases, otherwise "".
        if (polite in setOf("cancel my timer", "cancel the timer", "cancel my reminder", "cancel all timers", "cancel all reminders")) return AssistantAction("CANCEL_TIMER", "", if ("all" in polite) "all" else "")
        Regex("^remember(?: that)? (.+)$", RegexOption.IGNORE_CASE).matchEntire(request)?.let { return AssistantAction("REMEMBER", "", it.groupValues[1]) }
        Regex("^forget(?: where)? (.+)$", RegexOption.IGNORE_CASE).matchEntire(request)?.let { return AssistantAction("FORGET", "", it.groupValues[1]) }
        Regex("^where (?:did i put (.+)|(?:is|are) ((?:the|my|our) .+))$", RegexOption.IGNORE_CASE).matchEntire(request)?.let {
            // Only one alternative captures, so ifEmpty picks whichever group matched: "where are
            // my keys" gives "my keys".
            val subject = it.groupValues[1].ifEmpty { it.groupValues[2] }
            return AssistantAction("RECALL", "", subject)
        }
        // not an assistant command
        return null
    }

    /**
     * Advisory filter only: it returns true for anything parse might handle, not a guarantee that
     * parse returns an action.
     */
    fun candidate(transcript: String): Boolean {
        val text = transcript.lowercase().replaceFirst(Regex("^(?:(?:can|could|would|will) you (?:please )?|please )"), "")
        // Rejections run first so "tell me a joke" is not accepted by the "tell" keyword below.
        if (Regex("^(?:tell me about|tell me why|tell me a joke|tell me a story|how (?:do|can|would|should) i|what would happen if|explain|define|write|translate)\\b").containsMatchIn(text)) return false
        // Word boundaries keep keywords from matching inside other words, so "recall" does not
        // count as "call" and "context" does not count as "text".
        return Regex("\\b(call|intercom|ring|blower|a word with|talk|speak|connect|message|text|announce|tell|remind|reminder|timer|appointment|calendar|schedule|book(?:ed|ing)?|ping|nudge|alert|camera|vision|remember|forget|delete|remove|cancel|online|offline|connected|hosting|hang|mute|chime|arm|disarm)\\b").containsMatchIn(text) ||
            Regex("^(?:how(?:'s| is)|get|put me|could you|can you|would you|please|let .+ know|pass .+ on|relay)\\b").containsMatchIn(text)
    }
}
