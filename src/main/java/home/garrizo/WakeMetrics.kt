package home.garrizo

/**
 * Immutable snapshot of wake statistics; defaults are "None" strings, -1 latency and zero counts.
 */
data class WakeMetrics(
    val lastPhrase: String = "None",
    val latencyMs: Long = -1L,
    val activations: Int = 0,
    val rejected: Int = 0,
    val error: String = "None",
    val candidate: String = "None",
    val captureMs: Long = 0L,
)
