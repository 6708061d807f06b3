/*
 * Builds the keyword text for a phoneme-based hot-word engine, where each line is a phoneme
 * sequence followed by an "@label". WakeVariant then appends a boost and a threshold to every
 * line. realWakeKeywords, incomingKeywords and endingKeywords pick the phrase set and the tuning
 * for the current WakeMode and sensitivity, and callKeywords can add device-name phones as a
 * prefix. detectedLabel maps a spotted phoneme string back to a display label by its line index in
 * these same tables.
 */
package home.garrizo

object WakeConfig {
    const val THRESHOLD = 0.60f
    const val REAL_WAKE_THRESHOLD = 0.25f
    const val BOOST = 1.50f
    const val COOLDOWN_MS = 2_000L
    const val RATE = 16_000

    const val WAKE =
        "S AY1 L AE1 K S @GARRIZO\n" +
            "S IH1 L AE1 K S @GARRIZO"
    /**
     * END holds four lines in a fixed order: the first pronunciation with end call, then with hang
     * up, then the second pronunciation with each. detectedLabel depends on this order, because
     * even indices mean end call.
     */
    val END = listOf("S AY1 L AE1 K S", "S IH1 L AE1 K S").flatMap { wake ->
        listOf("$wake EH1 N D K AO1 L @END", "$wake HH AE1 NG AH1 P @END")
    }.joinToString("\n")
    const val ANSWER =
        "AE1 N S ER0 @ANSWER\nD IH0 K L AY1 N @DECLINE\nR IH0 JH EH1 K T @DECLINE\nS T AA1 P @DECLINE\nAE0 K S EH1 P T @ANSWER"

    const val PRIVACY = "Opt-in local listening: say Hey followed by this device’s configured name, then wait for the tone or continue with your question. The existing Garrizo wake phrase also works. No cloud wake recognition or stored wake audio. Android shows microphone use. Intercom and assistant speech suspend listening."

    /**
     * BALANCED and STRICT use the fixed numbers shown here, while LOOSE reads its threshold and
     * boost from the sensitivity value itself.
     */
    fun realWakeKeywords(sensitivity: DeviceWakeSensitivity = DeviceWakeSensitivity.BALANCED) = when (sensitivity) {
        DeviceWakeSensitivity.BALANCED -> WakeVariant("real", REAL_WAKE_THRESHOLD, BOOST, WAKE)
        DeviceWakeSensitivity.STRICT -> WakeVariant("real", 0.50f, 1.0f, WAKE)
        DeviceWakeSensitivity.LOOSE -> WakeVariant("real", sensitivity.threshold, sensitivity.boost, WAKE)
    }.keywords()

    fun callKeywords(mode: WakeMode, devicePhones: String?) = when (mode) {
        WakeMode.ANSWER -> ANSWER
        else -> END
    }.let { base ->
        // Short call phrases; only these get the device-name prefix.
        val phrases = if (mode == WakeMode.ANSWER) {
            listOf("AE1 N S ER0 @ANSWER", "AE1 N S ER0 DH AH0 K AO1 L @ANSWER", "AE0 K S EH1 P T @ANSWER", "D IH0 K L AY1 N @DECLINE", "R IH0 JH EH1 K T DH AH0 K AO1 L @DECLINE")
        } else {
            listOf("HH AE1 NG AH1 P @END", "EH1 N D DH AH0 K AO1 L @END", "EH1 N D K AO1 L @END")
        }
        // Only the phones before " @" are kept, so "A B @X" gives the prefix "A B". A null
        // devicePhones gives no prefixed phrases.
        val prefix = devicePhones?.substringBefore(" @")
        // ANSWER mode also lists the short phrases without a prefix, but END mode keeps only its
        // base lines. distinct then drops lines that appear twice, such as the answer line found
        // in both ANSWER and phrases.
        val callPhrases = (base.lines() + if (mode == WakeMode.ANSWER) phrases else emptyList())
        val prefixed = prefix?.let { value -> phrases.map { "$value $it" } } ?: emptyList()
        (callPhrases + prefixed).distinct().joinToString("\n")
    }

    /**
     * Call phrases use threshold 0.25 and boost 2.0, and the device-name or default wake keywords
     * follow after a newline, so wake phrases stay in the list while a call rings.
     */
    fun incomingKeywords(devicePhones: String?, sensitivity: DeviceWakeSensitivity) = WakeVariant("incoming", REAL_WAKE_THRESHOLD, 2.0f, callKeywords(WakeMode.ANSWER, devicePhones)).keywords() +
        "\n" +
        if (devicePhones != null) DeviceKeywordWake.keywords(devicePhones, sensitivity) else realWakeKeywords(sensitivity)
    fun endingKeywords(devicePhones: String?, sensitivity: DeviceWakeSensitivity) = WakeVariant("call_end", sensitivity.threshold, sensitivity.boost, callKeywords(WakeMode.END, devicePhones)).keywords()

    fun detectedLabel(mode: WakeMode, phones: String, fallback: String): String {
        val source = when (mode) {
            WakeMode.WAKE -> WAKE
            WakeMode.ANSWER -> ANSWER
            WakeMode.END -> END
            else -> ""
        }
        // Only the phoneme part is compared, so a device-prefixed or added short phrase is not in
        // the table and returns fallback.
        val index = source.lines().indexOfFirst { it.substringBefore(" @") == phones }.takeIf { it >= 0 } ?: return fallback
        return when (mode) {
            WakeMode.WAKE -> listOf("S-eye-lax", "Sill-ax")[index]
            // The index follows the five ANSWER lines in order, so index 2 gives "Reject".
            WakeMode.ANSWER -> listOf("Answer", "Decline", "Reject", "Stop", "Accept")[index]
            else -> if (index % 2 == 0) "Garrizo end call" else "Garrizo hang up"
        }
    }

    /**
     * role is ignored, so the result is always false.
     */
    fun defaultEnabled(@Suppress("UNUSED_PARAMETER") role: String): Boolean = false
}
