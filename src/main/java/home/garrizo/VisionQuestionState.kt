/*
 * Immutable snapshot of one Vision question: its answer, where and when it was observed, mode,
 * timings and speech.
 */
package home.garrizo

data class VisionQuestionState(
    val busy: Boolean = false,
    val question: String = "",
    val answer: String = "",
    val room: String = "",
    val sourceDevice: String = "",
    val observedAt: String = "",
    val mode: String = "",
    val processingMs: Long = 0,
    val elapsedMs: Long = 0,
    val speech: String = "",
    val cameraRequested: Boolean = false
)
