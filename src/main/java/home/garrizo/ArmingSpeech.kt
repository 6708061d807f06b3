/*
 * Speaks the given text as a vision answer and ignores the speech result.
 */
package home.garrizo

internal class ArmingSpeech(private val engine: Engine, private val text: String) {
    suspend operator fun invoke() { engine.speakVisionAnswer(text) }
}
