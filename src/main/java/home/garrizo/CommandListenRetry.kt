/*
 * Decides whether a failed command-listening attempt should be retried, based on the attempt
 * number and recognizer state.
 */
package home.garrizo

import android.speech.SpeechRecognizer

object CommandListenRetry {
    /**
     * Allows a retry on attempts 0 and 1 when capture lasted 0 to 1999 ms and ended in a speech
     * timeout or no-match.
     */
    fun buffered(attempt: Int, captureMs: Long, error: Int): Boolean =
        attempt < 2 && captureMs in 0L..1999L && error in setOf(
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
            SpeechRecognizer.ERROR_NO_MATCH,
        )

    /**
     * Allows only a first-attempt retry for client or busy errors raised before the recognizer was
     * ready and before speech began.
     */
    fun allowed(attempt: Int, ready: Boolean, speechStarted: Boolean, error: Int): Boolean =
        attempt == 0 && !ready && !speechStarted && error in setOf(
            SpeechRecognizer.ERROR_CLIENT,
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
        )
}
