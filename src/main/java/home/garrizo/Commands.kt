/*
 * Turns one spoken or typed utterance into a Command by checking exact phrases first, then regex
 * patterns in a fixed order, where the first match wins. The wake word and polite lead-ins are
 * removed before anything else. Exact standalone phrases come before the prefix patterns, so a
 * bare "stop" never reaches them. Patterns run on a lowercased copy with the punctuation trimmed,
 * while announce and tell text is cut from the string that keeps its original case.
 */
package home.garrizo

object Commands {

    const val HELP = "Try ‘Call Lounge’, ‘Tell Robin dinner is ready’, ‘Tell everyone dinner is ready’, ‘Chime Kitchen’, or ‘Who is home?’"

    /**
     * Matches "garrizo" as a whole word at the start, plus any spaces, commas, periods or
     * exclamation marks after it, so "Garrizo, call Lounge" leaves "call Lounge".
     */
    private val WAKE = Regex("""^garrizo\b[ ,.!]*""", RegexOption.IGNORE_CASE)

    fun parse(input: String, home: Home? = null): Command {
        val raw = input.trim()
        val spoken = WAKE.replaceFirst(raw, "").trim()
        // Polite prefixes before a tell: “Garrizo, can you tell Robin dinner is ready?”
        val polite = Regex("""^(?:please |(?:can|could|would|will) you (?:please )?)""", RegexOption.IGNORE_CASE)
            .replaceFirst(spoken, "")
        // Recurses only when a prefix was actually removed and a tell follows, so "Could you tell
        // Robin hi" is parsed as "tell Robin hi". The recursion ends because the prefix is already
        // gone, and other polite requests keep their prefix.
        if (polite != spoken && Regex("""^(?:tell|say to) """, RegexOption.IGNORE_CASE).containsMatchIn(polite))
            return parse(polite, home)
        val lower = spoken.lowercase().trim(' ', ',', '.', '!', '?')

        // Standalone commands first: "stop" alone means stop.
        when (lower) {
            "stop", "cancel" -> return Command("STOP")
            "repeat that", "repeat last message" -> return Command("REPEAT")
            "end conversation", "end call" -> return Command("END")
            "mute" -> return Command("MUTE")
            "unmute" -> return Command("UNMUTE")
            "is anyone home" -> return Command("ANYONE")
            "who's home", "who is home", "who’s home" -> return Command("PRESENCE")
        }

        // TALK and CHIME targets come from lower, so they are lowercase with the edge punctuation
        // removed: "Call the Lounge." gives "lounge".
        Regex("""^(?:talk to|call) (?:the )?(.+)$""").matchEntire(lower)?.let {
            return Command("TALK", target = it.groupValues[1])
        }
        Regex("""^chime (.+)$""").matchEntire(lower)?.let {
            return Command("CHIME", target = it.groupValues[1])
        }

        // Matched against spoken, so the announcement keeps its case and any trailing punctuation.
        Regex("""^(?:tell everyone|announce) (.+)$""", RegexOption.IGNORE_CASE).matchEntire(spoken)?.let {
            return Command("ANNOUNCE", text = it.groupValues[1])
        }

        // The lazy group stops the target before " a message". arrival is true only when a "when
        // … get(s) home" clause is present.
        Regex("""^leave (.+?) a message( when .+ get(?:s)? home)?$""").matchEntire(lower)?.let {
            return Command("MESSAGE", target = it.groupValues[1], arrival = it.groupValues[2].isNotEmpty())
        }

        // Content is cut from the original string, not the lowercased copy.
        if (lower.startsWith("tell ") || lower.startsWith("say to ")) {
            val rest = spoken.substring(if (lower.startsWith("say to ")) 7 else 5)
            // “me” is not a messaging target: without a household boundary,
            // “Tell me …” is returned as UNKNOWN.
            val bounded = if (home == null) null else HouseholdModel.tellBoundary(home, rest)
            if (bounded == null &&
                rest.startsWith("me ", ignoreCase = true)
            ) return Command("UNKNOWN")
            // Without a household boundary the target is the first word.
            val target = bounded ?: rest.substringBefore(" ")
            // Needs at least one character after the target and its separator. "Tell Robin dinner
            // is ready" gives target "robin" and text "dinner is ready", while "Tell Robin" alone
            // falls through to UNKNOWN.
            if (rest.length > target.length + 1) {
                return Command("TELL", target.lowercase(), rest.substring(target.length + 1))
            }
        }
        return Command("UNKNOWN")
    }
}
