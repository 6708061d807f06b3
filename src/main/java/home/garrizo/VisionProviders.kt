/*
 * Exposes the Vision provider mode and image-capability checks. The mode is read from and written
 * to VisionSharing's stored preference.
 */
package home.garrizo

import android.content.Context
import org.json.JSONObject

object VisionProviders {
    const val PHONE_LIMIT =
        "Choose a local vision-capable GGUF model and its matching mmproj projector. Qwen 2.5 1.5B and Qwen3 1.7B are text-only."

    lateinit var context: Context

    fun selected(c: Context): String {
        return VisionSharing.mode(c)
    }

    fun select(c: Context, value: String) {
        // Invalid values throw, and any running Vision request is cancelled before the new mode is
        // stored.
        VisionSharing.mode(c, value)
    }

    fun acceptsImages(health: JSONObject): Boolean {
        // Both flags must be true; a missing key counts as false.
        return health.optBoolean("supports_images", false) && health.optBoolean("model_available", false)
    }
}
