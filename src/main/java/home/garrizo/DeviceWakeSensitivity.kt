/*
 * Three wake sensitivity levels, each giving the spotter a threshold and boost plus a candidate
 * limit and an activity scale. Going from LOOSE to BALANCED to STRICT raises the threshold and
 * scale, lowers the boost and checks fewer candidates. command passes true as its third argument
 * for every level except STRICT.
 */
package home.garrizo

enum class DeviceWakeSensitivity(val label: String, val threshold: Float, val boost: Float) {
    BALANCED("Balanced", 0.1f, 2.0f),
    STRICT("Fewer false wakes", 0.25f, 1.5f),
    LOOSE("Very sensitive", 0.000001f, 10.0f);

    val candidateLimit get() = when (this) {
        STRICT -> 1
        BALANCED -> 2
        LOOSE -> 5
    }

    val activityScale get() = when (this) {
        STRICT -> 1.4
        BALANCED -> 1.0
        LOOSE -> 0.65
    }

    fun command(text: String, name: String) = StationWakeWords.command(text, name, this != STRICT)

    /** Returns the first candidate within the limit that yields a command. */
    fun phrase(candidates: List<String>, name: String) = candidates.take(candidateLimit).firstOrNull { command(it, name) != null }

    companion object {
        /**
         * A null or unknown saved name falls back to BALANCED.
         */
        fun saved(value: String?) = entries.firstOrNull { it.name == value } ?: BALANCED
    }
}
