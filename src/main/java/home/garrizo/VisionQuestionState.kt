package home.garrizo

data class VisionQuestionState(
    val busy: Boolean = false,
    val question: String = "",
    val answer: String = "",
    val room: String = "",
    val source: String = "",
    val observedAt: String = "",
    val mode: String = "",
    val inferenceMs: Long = 0,
    val totalMs: Long = 0,
    val speech: String = "",
    val cameraRequested: Boolean = false
)
