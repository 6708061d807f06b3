/*
 * Turns a device name into a "HEY <name>" phone sequence and a keyword list for wake-word
 * spotting. load scans the bundled pronunciation list and keeps only lines for HEY and the name's
 * words, or their single-word aliases, then hands that small map to phones. phones looks up each
 * word and joins the results. keywords wraps a finished phone string with a sensitivity's
 * threshold and boost.
 */
package home.garrizo

import android.content.Context
import java.util.Locale

object DeviceKeywordWake {
    /**
     * These equal the LOOSE sensitivity's threshold and boost.
     */
    const val THRESHOLD = 0.000001f
    const val BOOST = 10f

    fun keywords(phones: String, sensitivity: DeviceWakeSensitivity = DeviceWakeSensitivity.BALANCED) =
        WakeVariant("device_name", sensitivity.threshold, sensitivity.boost, phones).keywords()

    /**
     * Uppercasing matches the dictionary's keys, and dropping blanks absorbs repeated spaces: a
     * normalized "kitchen  hub" splits to "kitchen", "", "hub" and becomes KITCHEN, HUB.
     */
    fun words(name: String) = StationWakeWords.normalize(name).split(" ")
        .filter { it.isNotBlank() }
        .map { it.uppercase(Locale.ROOT) }

    /** Builds the "HEY <name>" phone sequence; null if any word has no pronunciation. */
    fun phones(name: String, dictionary: Map<String, String>, allowAliases: Boolean = false): String? {
        val words = words(name)
        // Names with no words or more than five give null, so a phrase never exceeds six words
        // including HEY.
        if (words.isEmpty() || words.size > 5) return null
        // A word without an entry tries its generated aliases in order, skipping multi-word ones,
        // but never for HEY; if nothing matches, the return inside the lambda makes the whole
        // function return null.
        return (listOf("HEY") + words).map { word ->
            dictionary[word] ?: word.takeIf { allowAliases && it != "HEY" }
                ?.let { AliasWords.generated(word).firstNotNullOfOrNull { alias ->
                    alias.takeUnless { it.contains(" ") }?.uppercase(Locale.ROOT)?.let(dictionary::get)
                } }
                ?: return null
        }.joinToString(" ", postfix = " @GARRIZO")
    }

    fun load(context: Context, name: String, allowAliases: Boolean = false) = runCatching {
        // Only single-word aliases are collected, mirroring the lookups phones makes, so the
        // filtered map holds everything phones can ask for.
        val targets = words(name).flatMap { word ->
            if (allowAliases) listOf(word) + AliasWords.generated(word).filterNot { it.contains(" ") }.map { it.uppercase(Locale.ROOT) } else listOf(word)
        }.toSet() + "HEY"
        val dictionary = linkedMapOf<String, String>()
        // Each line is "<WORD> <phones>"; the first entry for a word wins.
        context.assets.open("wake/en.phone").bufferedReader().useLines { rows -> rows.forEach { row ->
            val word = row.substringBefore(' ')
            if (word in targets && word !in dictionary) dictionary[word] = row.substringAfter(' ').trim()
        } }
        // Any exception from opening or reading the asset is caught by runCatching and yields
        // null, the same as a missing pronunciation.
        phones(name, dictionary, allowAliases)
    }.getOrNull()
}
