/*
 * Collects vision question state for as long as the coroutine runs. Whenever a camera request
 * appears, it opens RoomAwarenessActivity with the question.
 */
package home.garrizo

import android.content.Intent

internal suspend fun collectVisionQuestions(activity: MainActivity) {
    activity.engine.visionQuestions.state.collect { current ->
        if (current.cameraRequested) {
            // Taking the request can return null, and then no activity starts.
            activity.engine.visionQuestions.takeCameraRequest()?.let { question ->
                activity.startActivity(
                    Intent(activity, RoomAwarenessActivity::class.java)
                        .putExtra("camera-question", question),
                )
            }
        }
    }
}
