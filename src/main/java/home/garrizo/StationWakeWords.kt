/*
 * Recognizes wake phrases in recognizer transcripts and extracts the command that follows them.
 * normalize folds text to NFKC lowercase and collapses punctuation to single spaces. command first
 * tries "hey" plus the device name, then falls back to a fixed alias set tried from longest to
 * shortest.
 */
package home.garrizo

import java.text.Normalizer
import java.util.Locale

object StationWakeWords {
    val aliases = setOf(
        "garrizo","sigh lax","sighlax","silax","sillax","sill ax","celex","cellex",
        "selax","selix","xylax","soylacs",
    )

    fun normalize(text: String) = Normalizer.normalize(text, Normalizer.Form.NFKC)
        .lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()
        .replace(Regex("\\s+"), " ")

    /**
     * Only the first two candidates count, and the whole normalized text must equal an alias, so
     * "Sill-ax!" becomes "sill ax" and matches.
     */
    fun matches(candidates: List<String>) =
        candidates.take(2).any { normalize(it) in aliases }

    fun command(text: String, deviceName: String = "", allowLegacy: Boolean = true): String? {
        val wake = normalize(deviceName)
        val normalized = normalize(text)
        val prefix = "hey $wake"
        // The normalized check decides; the regex then runs on the unlowered text so the command
        // keeps its case, so "Hey Kitchen, lights on" with device "Kitchen" returns "lights on".
        if (wake.isNotBlank() && (normalized == prefix || normalized.startsWith("$prefix "))) {
            val matcher = wake.split(" ").joinToString("[\\s\\p{P}]+") { Regex.escape(it) }
            Regex("^hey[\\s\\p{P}]+$matcher(?![\\p{L}\\p{N}])[\\s,.:!?-]*", RegexOption.IGNORE_CASE)
                .find(Normalizer.normalize(text, Normalizer.Form.NFKC).trim())
                ?.let { return Normalizer.normalize(text, Normalizer.Form.NFKC).trim().substring(it.range.last + 1).trim() }
        }
        // With allowLegacy false, text without the device phrase yields null.
        if (!allowLegacy) return null
        val value = Normalizer.normalize(text, Normalizer.Form.NFKC).trim()
        val legacy = aliases + "so alex"
        // Longer aliases are tried first so they win over shorter ones.
        return legacy.sortedByDescending { it.length }.firstNotNullOfOrNull { alias ->
            val matcher = alias.split(" ").joinToString("[\\s-]+") { Regex.escape(it) }
            val match = Regex("^(?:hey[ ,]+)?$matcher(?![\\p{L}\\p{N}])[\\s,.:!?-]*", RegexOption.IGNORE_CASE).find(value)
            // A bare "so alex" yields null, because that alias only counts when a command follows
            // it.
            match?.let { value.substring(it.range.last + 1).trim() }?.takeIf { alias != "so alex" || it.isNotBlank() }
        }
    }

    fun idleContext(mode: WakeMode) = mode == WakeMode.WAKE || mode == WakeMode.OFF

    fun eligible(role: String, experimental: Boolean) = role in setOf("STATION", "PERSONAL") && experimental
}
