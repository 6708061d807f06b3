/*
 * Keeps the inference time limit in the "vision-limits" preferences, clamping through VisionLimits
 * on both read and write, so any stored value comes back within 5 to 180 seconds.
 */
package home.garrizo

import android.content.Context

object VisionInferenceSettings {
    fun seconds(c: Context) = VisionLimits.seconds(c.getSharedPreferences("vision-limits", 0).getInt("seconds", VisionLimits.DEFAULT_SECONDS))
    fun millis(c: Context) = seconds(c) * 1000L
    fun seconds(c: Context, n: Int) = c.getSharedPreferences("vision-limits", 0).edit().putInt("seconds", VisionLimits.seconds(n)).apply()
}
