/*
 * Lets only one utterance run at a time: say() refuses while the external busy check or its own
 * active flag is set, acquires a slot, submits the text, and releases on rejection or when the
 * completion for its generation arrives. interrupt() moves the generation on so later completions
 * from a stopped utterance are ignored.
 */
package home.garrizo

/** Single-utterance speech gate: speaks only when idle and releases once the utterance finishes or is interrupted. */
internal class VisionSpeech(
    private val busy: () -> Boolean,
    private val acquire: () -> Boolean,
    private val release: () -> Unit,
    private val submit: (String, (Boolean) -> Unit) -> SpeechResult,
    private val stop: () -> Unit
) {
    private var active = false
    private var generation = 0

    @Synchronized
    fun say(text: String): SpeechResult {
        if (busy() || active) return SpeechResult.BUSY
        if (!acquire()) return SpeechResult.BUSY
        active = true
        // Each submission takes a new generation number, which its completion callback must still
        // match before it may release.
        val token = ++generation
        val result = try {
            submit(text) { _ ->
                // Ignore completions from utterances superseded by interrupt().
                synchronized(this@VisionSpeech) {
                    if (token == generation && active) {
                        active = false
                        release()
                    }
                }
            }
        } catch (_: Exception) {
            SpeechResult.SUBMISSION_FAILED
        }
        // Covers both a non-ACCEPTED result and a thrown exception; checking active prevents a
        // second release if the callback already ran.
        if (result != SpeechResult.ACCEPTED && active) {
            active = false
            release()
        }
        return result
    }

    @Synchronized
    fun interrupt() {
        // Bumped even when idle, so any pending completion becomes stale.
        generation++
        if (active) {
            active = false
            stop()
            release()
        }
    }
}
