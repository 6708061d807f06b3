/*
 * Ends the one-shot vision session from question state. A finished answer to the submitted
 * question logs a diagnostic, marks the session completed, stops with retain set and finishes the
 * activity.
 */
package home.garrizo

import kotlinx.coroutines.flow.FlowCollector

/**
 * An error result for the submitted question reports a camera failure, with a default message when
 * the answer is blank.
 */
class VisionStateCollector(private val activity: RoomAwarenessActivity) : FlowCollector<VisionQuestionState> {override suspend fun emit(value: VisionQuestionState) { if (activity.oneShotSubmitted && CameraQuestionResult.complete(value.busy, value.question == activity.oneShotQuestion, value.mode, value.answer)) { (activity.application as GarrizoApp).engine.diagnostics.event("VISION QUESTION COMPLETE", "mode=${value.mode} speech=${value.speech}"); activity.oneShotCompleted = true; activity.stop(retain = true); activity.finish() } else if (activity.oneShotSubmitted && !value.busy && value.question == activity.oneShotQuestion && value.mode == "error") activity.cameraFailure(value.answer.ifBlank { "Vision could not answer. Please retry." }) }}
