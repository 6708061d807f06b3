/*
 * Normalises memory text so that stored facts and questions compare alike. subject keys the part
 * of a fact before is or are, and terms cuts a query down to at most twelve filtered words.
 */
package home.garrizo

/** Shared text normalisation for memory matching and dictated facts. */
object MemoryWords {
    fun key(text: String): String = text.lowercase().trim()
        .removePrefix("the ")
        .removeSuffix("")
        .removeSuffix(" are")
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .trim()
        .take(120)

    /**
     * With a split limit of 2, only the first standalone is or are acts as the boundary. A fact
     * with neither is keyed whole.
     */
    fun subject(fact: String): String = key(fact.split(Regex("""\s+(?:is|are)\s+""", RegexOption.IGNORE_CASE), 2).first())

    fun terms(query: String): List<String> = key(query).split(*charArrayOf())
        .filter { it !in setOf("the", "", "", "", "our", "where", "did", "", "you", "", "what", "about", "remember", "have", "saved", "", "put", "leave", "left", "keep", "kept", "store", "stored", "", "are", "", "that") }
        .filter { it.length > 1 }
        .take(12)
}
