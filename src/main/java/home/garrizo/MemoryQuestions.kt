/*
 * Turns a spoken question into the memory subject it asks about, or null when it is not such a
 * question. The input is normalised first, then matched against fixed patterns, and finally
 * checked as a pronoun follow-up to the previous action.
 */
package home.garrizo

/** Extract the subject of questions such as "where did I put my keys?". */
object MemoryQuestions {
    fun query(input: String, recent: AssistantAction? = null): String? {
        val text = input.trim().trimEnd(*charArrayOf())
            .lowercase()
            .replace('\u2019', '\'')
            .removePrefix("and ")
            .replaceFirst(Regex("^where's "), "where is ")

        // The patterns are tried in order and the first full match wins. For example, "where did i
        // leave the car keys" yields "the car keys". "where is london" yields null because the
        // second pattern needs my, our or the.
        val patterns = listOf(
            """^(?:do you know |do you remember |can you tell me )?where (?:did i (?:put|leave|keep|store) |(?:have )?i (?:put|left|kept|stored) )(.+)$""",
            """^(?:do you know |can you tell me )?where (?:is|are) ((?:my|our|the) .+)$""",
            """^what (?:do you remember|have you (?:remembered|saved)) about (.+)$""",
            """^(?:tell me|do you remember) where ((?:my|our|the) .+?) (?:is|are)$""",
            """^(?:do you remember|what about) ((?:my|our|the) .+)$""",
        )
        for (pattern in patterns) {
            Regex(pattern).matchEntire(text)?.groupValues?.get(1)?.let { return it }
        }
        // Pronoun follow-ups resolve only when the previous action was REMEMBER or RECALL. A null
        // recent has a null action, so it falls through to null.
        if (text in setOf(
                "where are they",
                "where is it",
                "where did i put them",
                "where did i leave them",
                "what about it",
                "what about them",
            ) && recent?.action in setOf("REMEMBER", "RECALL")) {
            return recent?.text?.let(MemoryWords::subject)
        }
        return null
    }
}
