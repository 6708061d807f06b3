/*
 * Maps a spoken phrase to an AssistantAction by trying a fixed sequence of regular expressions and
 * returning the first match, or null if none fits. Three forms of the input are kept: normalized
 * keeps the original case for names and messages, polite drops one polite prefix from it, and
 * lower is polite lowercased. mightAct is a broader check for whether a phrase looks like a
 * command at all. targetGrounded decides whether a text really refers to a household target by
 * resolving names and aliases through HouseholdModel.
 */
package home.garrizo

import java.util.Locale

object NaturalCommands {
    fun parse(input: String): AssistantAction? {
        // trimEnd removes any run of trailing punctuation, so "call mom?!" becomes "call mom".
        // Curly apostrophes are made straight so that patterns like "how's" still match.
        val normalized = input.trim().trimEnd('?', '!', '.').replace('’', '\'')
        // One polite prefix stripped from normalized, so names and messages keep their case.
        val polite = normalized.replace(Regex("^(?:please |(?:can|could|would|will) you (?:please )?)", RegexOption.IGNORE_CASE), "")
        val lower = polite.lowercase(Locale.ROOT)

        fun action(type: String, person: String = "", message: String = "",
                   repeatExpression: String = "", date: String = "", camera: String = "",
                   all: Boolean = false) =
            AssistantAction(type, person, message, repeatExpression, date, camera, all)

        Regex("^(?:(?:can|could|may) i (?:have )?|i(?:'d| would) like (?:to have )?)(?:a word|a chat|a conversation) with (.+)$")
            .matchEntire(lower)?.let { return action("CALL", it.groupValues[1]) }

        // This runs on polite, so the message keeps its case.
        // The lazy group stops at the first " to ": "nudge me every morning to take pills" gives
        // the repeat "every morning" and the message "take pills".
        Regex("^(?:nudge|ping|alert) me (.+?) to (.+)$", RegexOption.IGNORE_CASE)
            .matchEntire(polite)
            ?.let {
                return action("REMINDER", message = it.groupValues[2], repeatExpression = it.groupValues[1])
            }

        // Matched against polite. "let Sam know dinner is ready" gives the person "Sam" and the
        // message "dinner is ready".
        Regex("^let (.+?) know (.+)$", RegexOption.IGNORE_CASE).matchEntire(polite)?.let {
            return action("SPOKEN", person = it.groupValues[1], message = it.groupValues[2])
        }

        // Deletion phrases are tried before the generic CALL patterns below. The kinds
        // "appointment" and "timer" pick their own action, and any other kind becomes a reminder
        // deletion.
        ScheduleDeletion.parse(lower)?.let {
            val type = when (it.kind) {
                "appointment" -> "DELETE_APPOINTMENT"
                "timer" -> "DELETE_TIMER"
                else -> "DELETE_REMINDER"
            }
            return action(type, all = it.all, message = it.query.removePrefix("about "))
        }

        Regex("^(?:get|put) (.+?) (?:on|onto) (?:the )?(?:intercom|line)$").matchEntire(lower)
            ?.let { return action("CALL", it.groupValues[1]) }

        Regex("^(?:how's|how is) (.+?) doing$").matchEntire(lower)
            ?.let { return action("STATUS", person = it.groupValues[1]) }

        Regex("^(?:look through|use|switch to) (?:the )?(front|back) camera$").matchEntire(lower)
            ?.let { return action("VISION", camera = it.groupValues[1]) }

        // When no date follows, the optional group is unmatched and groupValues returns "". "what
        // is on my calendar on friday" gives the date "friday".
        Regex("^(?:what(?:'s| is) on my calendar|(?:show(?: me)?|list) (?:my )?appointments|what appointments do i have)(?: (?:on )?(.+))?$")
            .matchEntire(lower)?.let { return action("APPOINTMENTS", date = it.groupValues[1]) }

        // Only these exact phrases match here, and they produce a TIMERS action.
        if (lower in setOf(
                "show my reminders", "list reminders", "list my reminders",
                "show reminders", "what reminders do i have"
            )
        ) return action("TIMERS")

        // All three patterns accept only today, tomorrow or a yyyy-mm-dd date. The time after "at"
        // goes into repeatExpression, so "book a dentist appointment tomorrow at 3pm" gives the
        // message "dentist", the date "tomorrow" and "3pm".
        val appointmentPatterns = listOf(
            Regex("^(?:save|add|create|book|schedule) (?:an? )?(.+?) appointment (today|tomorrow|[0-9]{4}-[0-9]{2}-[0-9]{2}) at (.+)$", RegexOption.IGNORE_CASE),
            Regex("^put (.+?) (?:in|on) my calendar (today|tomorrow|[0-9]{4}-[0-9]{2}-[0-9]{2}) at (.+)$", RegexOption.IGNORE_CASE),
            Regex("^(?:save|add|create|book|schedule) (?:an? )?appointment (?:for |with )?(.+?) (today|tomorrow|[0-9]{4}-[0-9]{2}-[0-9]{2}) at (.+)$", RegexOption.IGNORE_CASE)
        )
        for (pattern in appointmentPatterns) {
            pattern.matchEntire(normalized)?.let {
                return action("APPOINTMENT", message = it.groupValues[1], repeatExpression = it.groupValues[3], date = it.groupValues[2])
            }
        }
        return null
    }

    /** Whether the input looks like a command phrase. */
    fun mightAct(input: String): Boolean =
        Regex("^(?:(?:please|can you|could you|would you) )?(?:get|put|connect|call|talk|tell|say to|send|text|message|remind|remove|delete|clear|erase|cancel|save|add|book|schedule|set|start|look through|switch to|use (?:the )?(?:back|front) camera)\\b", RegexOption.IGNORE_CASE)
            .containsMatchIn(input.trim()) ||
            Regex("\\b(?:my calendar|my appointments|my reminders)\\b", RegexOption.IGNORE_CASE).containsMatchIn(input)

    // Whether the text actually names the target. Pronouns may reuse the recent
    // referent; everything else must mention the target's destination.
    fun targetGrounded(text: String, home: Home, target: String, recent: String?): Boolean {
        // A blank target is always grounded. A group target needs a group word in the text, so the
        // target "all" with the text "tell everybody" returns true.
        if (target.isBlank() || setOf("everyone", "household", "all").contains(target.lowercase(Locale.ROOT)))
            return target.isBlank() || Regex("\\b(everyone|everybody|household|all|whole house)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text)
        // A pronoun counts only when the target is the same as the recent referent, ignoring case.
        if (Regex("\\b(it|them|that room)\\b", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
            target.equals(recent, ignoreCase = true)) return true
        // A target that resolves to no destination can never be grounded.
        val destination = HouseholdModel.named(home, target.removePrefix("the ")).destination ?: return false
        // This collects every household name and alias that resolves to the target's destination,
        // so any one of them in the text is enough.
        val names = HouseholdModel.names(home)
            .filter { it.destination == destination }.map { it.name } +
            home.aliases.keys.filter { HouseholdModel.named(home, it).destination == destination }
        // A single word of the text that resolves to the same destination counts.
        val mentioned = text.split(Regex("[^\\p{L}\\p{N}]+")).any {
            it.isNotBlank() && HouseholdModel.named(home, it).destination == destination
        }
        // The lookarounds force whole-word matches, so "Al" does not match inside "Alice". The
        // last check applies the same whole-word test to the target itself.
        return mentioned || names.any {
            Regex("(?<![\\p{L}\\p{N}])${Regex.escape(it)}(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE).containsMatchIn(text)
        } || Regex("(?<![\\p{L}\\p{N}])${Regex.escape(target)}(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE).containsMatchIn(text)
    }
}
