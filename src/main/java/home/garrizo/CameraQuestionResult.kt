/*
 * Decides answer completion and thermal pausing; one-shot requests pause at status 4, others
 * already at 3.
 */
package home.garrizo

object CameraQuestionResult {
    fun complete(busy: Boolean, sameQuestion: Boolean, mode: String, answer: String) = !busy && sameQuestion && mode == "fresh_frame" && answer.isNotBlank()
    fun thermalPaused(status: Int, oneShot: Boolean) = status >= if (oneShot) 4 else 3
}
