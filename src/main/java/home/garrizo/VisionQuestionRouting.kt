/*
 * Decides whether a spoken question needs the camera, and whether the device may speak now. Checks
 * run in order, and the first match wins. Explicit scene-description phrasing wins first. Command
 * verbs are then rejected. Otherwise both a question opener and a visual keyword are needed.
 */
package home.garrizo

import java.util.Locale

object VisionQuestionRouting {
    fun visual(text: String): Boolean {
        val question = text.lowercase(Locale.ROOT).replace('’', '\'')
            .replace(Regex(""), "").trim()
        if (question.trimEnd(*charArrayOf()) == "is anyone home") return false
        // Runs before the command check, so "describe what is in front of you" is always visual.
        if (Regex("""^(?:describe|what(?:'s| is)) .*(?:in front of (?:you|me)|camera view)""")
                .containsMatchIn(question)
        ) return true
        // "tell me what you see" is rejected here even though it contains "see".
        if (Regex("""^(tell|announce|call|talk|chime|stop|end|mute|unmute|save|cancel|repeat)\b""")
                .containsMatchIn(question)
        ) return false
        // "what is he wearing" passes both patterns; "what time is it" has no visual keyword and
        // returns false.
        return Regex("""^(what|what's|is|are|can|do|does|did|was|were|who|describe)\b""")
            .containsMatchIn(question) &&
            Regex("""\b(wear\w*|shirt|clothing|dress|trousers|pants|outfit|holding|doing|activity|waving|anyone|anybody|person|people|empty|camera|see|saw|visible|observe\w*|happening)\b""")
                .containsMatchIn(question)
    }

    /**
     * Speech is allowed only when none of the five audio or intercom activities is active.
     */
    fun maySpeak(
        intercom: Boolean,
        recording: Boolean,
        playback: Boolean,
        listening: Boolean,
        speaking: Boolean
    ): Boolean =
        !intercom && !recording && !playback && !listening && !speaking
}
