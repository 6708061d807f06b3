/*
 * Stores whether vision uses the front camera in private preferences, defaulting to the back
 * camera. It converts that flag into a CameraX selector and supplies a default room label.
 */
package home.garrizo

import android.content.Context
import android.content.SharedPreferences
import androidx.camera.core.CameraSelector

object VisionCameraSettings {

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("vision-camera", Context.MODE_PRIVATE)

    fun front(context: Context) = preferences(context).getBoolean("front", false)

    fun setFront(context: Context, front: Boolean) {
        // apply writes to disk asynchronously, but front() in the same process sees the new value
        // immediately.
        preferences(context).edit().putBoolean("front", front).apply()
    }

    fun selector(context: Context): CameraSelector =
        if (front(context)) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

    /**
     * For example, role "STATION" with a blank name gives "Station", and any other role gives
     * "Personal" whatever the name is.
     */
    fun defaultRoom(role: String, name: String): String =
        if (role == "STATION") name.ifBlank { "Station" } else "Personal"
}
