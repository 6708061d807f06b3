/*
 * Speaks the given text as a vision answer and ignores the speech result.
 */
package home.garrizo

private class ArmingSpeech(private val engine: Engine, private val text: String) {
    suspend operator fun invoke() { engine.speakVisionAnswer(text) }
}
