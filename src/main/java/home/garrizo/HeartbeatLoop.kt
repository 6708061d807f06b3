/*
 * Polls the vision service every two seconds for one session generation, marking stale
 * observations and fetching the next question job. The loop and each result are dropped once the
 * activity's generation changes.
 */
package home.garrizo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Cancellation is rethrown so the loop ends, while other failures stop the camera only if this
 * generation is still current. compareAndSet keeps an already queued job.
 */
suspend fun heartbeatLoop(scope: CoroutineScope, activity: RoomAwarenessActivity, epoch: Int) { while (scope.isActive && epoch == activity.generation) { delay(2000); try { val heartbeat = activity.request("/rooms/heartbeat", activity.session, generation = epoch).first; if (epoch != activity.generation) return; if (heartbeat.optBoolean("stale")) { val observation = heartbeat.optJSONObject("observation"); activity.setObservation("Stale / unknown · ${observation?.optString("summary") ?: "no observation"}") }; if (activity.pendingQuestion.get() == null) activity.request("/rooms/questions/next", activity.session, generation = epoch).first.takeIf { epoch == activity.generation }?.takeUnless { it.isNull("job") }?.let { activity.pendingQuestion.compareAndSet(null, it.getString("job")) } } catch (error: Exception) { if (error is CancellationException) throw error; if (epoch == activity.generation) activity.cameraFailure("Vision connection lost; camera stopped. Please retry.") } } }
