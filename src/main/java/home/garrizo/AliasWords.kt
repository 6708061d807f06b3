/*
 * Matches spoken alias queries to device names by comparing the exact text forms and then a rough
 * sound key.
 */
package home.garrizo

object AliasWords {
    /**
     * Curly apostrophes become straight ones, and possessive "'s" becomes "s" before the shared
     * wake-word normalization.
     */
    fun normalize(s: String) = StationWakeWords.normalize(s.replace("’","'").replace(Regex("'s\\b", RegexOption.IGNORE_CASE), "s"))
    fun base(s: String) = normalize(s).removePrefix("the ").removeSuffix(" phone").removeSuffix(" device").trim()
    // Rough phonetic key per word: folds similar sounds, drops inner vowels and repeated letters
    fun sound(s: String) = base(s).split(' ').joinToString(" ") { it.replace("ph","f").replace('v','f').replace("x","ks").replace("ck","k").replace("qu","k").replace(Regex("c(?=[ei])"),"s").replace('c','k').replace('z','s').let { w -> w.take(1) + w.drop(1).replace(Regex("[aeiouyh]"),"") }.replace(Regex("(.)\\1+"),"$1").removeSuffix("s") }
    fun generated(name: String): Set<String> {
        val normalized = normalize(name)
        // Spelling variants for x and ck let a name such as "max" also match "macks" or "mack".
        val variants = setOf(normalized, normalized.replace("x","cks"), normalized.replace("x","ck"), normalized.replace("ck","x"))
        return variants.flatMap { listOf(it, "the $it", "$it phone", "the $it phone", "$it device") }.filter { it.isNotBlank() }.toSet()
    }
    /**
     * An exact base match is checked first; the sound fallback needs a key of at least two
     * letters, so very short keys cannot match unrelated queries.
     */
    fun matches(name: String, query: String) = generated(name).map { base(it) }.contains(base(query)) || (sound(name).replace(" ","").length >= 2 && sound(name) == sound(query))
}
