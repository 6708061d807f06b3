/*
 * Finishes the activity whenever the engine reports experimental AI as disabled.
 */
package home.garrizo

suspend fun observeExperimentalAi(featureEngine: Engine, activity: RoomAwarenessActivity) {
    featureEngine.experimentalAi.collect { enabled -> if (!enabled) activity.finish() }
}
