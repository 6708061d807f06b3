/*
 * Lists the local voice lifecycle states with user-facing labels and maps each one to a
 * SpeechResult.
 */
package home.garrizo

/**
 * setupRelevant is true only for the three failure states a setup flow can act on.
 */
enum class VoiceState(val label: String, val setupRelevant: Boolean = false) {
    INITIALIZING("Local voice initializing"),
    READY("Offline local voice ready"),
    INIT_FAILED("Local voice initialization failed", true),
    NO_OFFLINE_VOICE("No suitable offline voice for device language", true),
    SELECTION_FAILED("Local voice selection failed", true),
    OFFLINE_UNCONFIRMED("Offline voice capability could not be confirmed"),
    CLOSED("Local voice unavailable");

    /**
     * Only READY maps to ACCEPTED; every other state maps to the result of the same name.
     */
    fun result(): SpeechResult = when (this) {
        INITIALIZING -> SpeechResult.INITIALIZING
        READY -> SpeechResult.ACCEPTED
        INIT_FAILED -> SpeechResult.INIT_FAILED
        NO_OFFLINE_VOICE -> SpeechResult.NO_OFFLINE_VOICE
        SELECTION_FAILED -> SpeechResult.SELECTION_FAILED
        OFFLINE_UNCONFIRMED -> SpeechResult.OFFLINE_UNCONFIRMED
        CLOSED -> SpeechResult.CLOSED
    }
}
