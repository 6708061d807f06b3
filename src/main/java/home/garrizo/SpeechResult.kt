/*
 * Lists the outcomes of a speech announcement, encodes each outcome as a JSON packet and decodes
 * replies. Replies from peers that send only a kind field are also decoded.
 */
package home.garrizo

import org.json.JSONObject

enum class SpeechResult(val label: String) {
    ACCEPTED("speech accepted"),
    BUSY("busy / audio unavailable"),
    INITIALIZING("local voice initializing"),
    INIT_FAILED("local voice initialization failed"),
    NO_OFFLINE_VOICE("no suitable offline voice for device language"),
    SELECTION_FAILED("local voice selection failed"),
    SUBMISSION_FAILED("speech submission failed"),
    CLOSED("local voice unavailable"),
    OFFLINE_UNCONFIRMED("offline voice capability could not be confirmed"),
    TRANSPORT_FAILED("unreachable / transport failed"),
    LEGACY_NO_VOICE("older device could not speak (busy or local voice unavailable)"),
    UNEXPECTED("unexpected announcement response");

    /**
     * Only ACCEPTED is sent with kind ACK. Every failure travels as NO_VOICE, and the exact enum
     * name goes in speechResult.
     */
    fun packet() = JSONObject()
        .put("kind", if (this == ACCEPTED) "ACK" else "NO_VOICE")
        .put("speechResult", name)

    companion object {
        // A speechResult field takes priority over kind, and a name that matches no entry yields
        // UNEXPECTED instead of throwing. Without that field, the kinds ACK, BUSY and NO_VOICE map
        // to ACCEPTED, BUSY and LEGACY_NO_VOICE.
        fun decode(packet: JSONObject): SpeechResult =
            if (packet.has("speechResult"))
                entries.firstOrNull { it.name == packet.optString("speechResult") } ?: UNEXPECTED
            else when (packet.optString("kind")) {
                "ACK" -> ACCEPTED
                "BUSY" -> BUSY
                "NO_VOICE" -> LEGACY_NO_VOICE
                else -> UNEXPECTED
            }

        // When busy is true, say is never invoked, so no speech is attempted and BUSY is returned
        // directly.
        fun receive(busy: Boolean, say: () -> SpeechResult): SpeechResult = if (busy) BUSY else say()
    }
}
