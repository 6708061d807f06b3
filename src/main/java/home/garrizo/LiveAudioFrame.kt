package home.garrizo

/**
 * A captured PCM frame with its capture timestamp and optional metadata.
 */
internal data class LiveAudioFrame(
    val pcm: ByteArray,
    val timestamp: Long,
    val sequence: Long = 0,
    val metadata: String = "",
    val sampled: Boolean = false,
)
