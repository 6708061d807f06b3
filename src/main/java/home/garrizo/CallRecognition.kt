/*
 * Rewrites a spoken phrase into a call command only when its target resolves to a household
 * destination; otherwise the input comes back unchanged.
 */
package home.garrizo

/** Turns a misheard "cool/cold <name>" phrase into "call <name>" when the name is a known household member. */
object CallRecognition {
    fun correct(input: String, home: Home): String {
        val cleaned = input.trim().trimEnd('.', '!', '?')
        val coolPhrase = Regex(
            "^(?:(?:please |(?:can|could|would) you (?:please )?))?(?:cold|cool) (?:the )?(.+)$",
            RegexOption.IGNORE_CASE,
        )
        // Group 1 is everything after the optional "the", so "Could you cool the kitchen." yields
        // "kitchen" once the period is trimmed.
        val name = coolPhrase.matchEntire(cleaned)?.groupValues?.get(1) ?: return input
        // A non-match returns the original input, not the trimmed one.
        return if (HouseholdModel.named(home, name).destination != null) "call $name" else input
    }
}
