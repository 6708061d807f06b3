/*
 * True when the normalized text is only a hesitation sound such as "um".
 */
package home.garrizo

object CommandSpeech {
    fun fillerOnly(text: String): Boolean =
        StationWakeWords.normalize(text) in setOf("um", "uh", "erm", "er", "hmm")
}
