/*
 * Adds a user-picked model and projector pair on the IO dispatcher. On success it refreshes the
 * list and clears the form. Any exception's message becomes the status text, and busy is reset in
 * every case.
 */
package home.garrizo

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VisionModelsActivity.importModel(modelName: String, modelUri: Uri, projectorUri: Uri) {
    try {
        withContext(Dispatchers.IO) { PhoneVisionModels.add(this@importModel, modelName, modelUri, projectorUri) }
        refresh(); this.modelUri = null; this.projectorUri = null; name = ""
        status = "Pair imported. Test it with a camera image before relying on its answers."
    } catch (error: Exception) {
        status = error.message ?: "Import failed"
    } finally {
        busy = false
    }
}
