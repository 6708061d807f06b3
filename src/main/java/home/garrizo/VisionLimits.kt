/*
 * Clamps timeouts to 5–180 seconds and tests whether one has elapsed.
 */
package home.garrizo

object VisionLimits {
    const val DEFAULT_SECONDS = 60
    fun seconds(value: Int) = value.coerceIn(5, 180)
    fun expired(start: Long, now: Long, timeout: Long) = now - start >= timeout
}
