/*
 * Decides whether a sentence is a command to carry out. Text is lowercased, curly apostrophes are
 * straightened, and one courtesy prefix is removed.
 */
package home.garrizo

import java.util.Locale

object CommandSafety {
    fun actionable(text: String): Boolean {
        val normalized = text.trim().lowercase(Locale.ROOT)
            .replace('\u2019', '\'')
            .replaceFirst(Regex("^(?:please |(?:can|could|would|will) you (?:please )?)"), "")
        // Negations, hypotheticals and explanatory questions are rejected; "Could you please call
        // Lounge" passes, while "Don't call Lounge" and "Explain timers" do not.
        return !Regex("^(?:don't|do not|never|i (?:don't|do not) want (?:you )?to|if i|if you|suppose|imagine)\\b").containsMatchIn(normalized) &&
            !Regex("^(?:explain|write|translate|define|tell me (?:about|why|how)|how (?:do|does|can|would|should)|what would happen if|what (?:is|are) (?:a|an))\\b").containsMatchIn(normalized)
    }
}
