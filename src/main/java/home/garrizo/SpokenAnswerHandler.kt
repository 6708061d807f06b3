/*
 * Speaks a vision answer and, only if the engine accepted it, suspends until the local voice stops
 * speaking; when the wait times out, the handler returns without error.
 */
package home.garrizo

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

private class SpokenAnswerHandler(private val engine: Engine) {
    suspend operator fun invoke(response: String) {
        val result = engine.speakVisionAnswer(response)
        // Waits up to 15 seconds for the local voice to stop speaking.
        if (result == SpeechResult.ACCEPTED) withTimeoutOrNull(15_000) { engine.localVoiceSpeakingState.first { speaking -> !speaking } }
    }
}
