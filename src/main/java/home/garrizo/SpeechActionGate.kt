/*
 * Allows an action only outside testing and while the run's generation is current.
 */
package home.garrizo

object SpeechActionGate {
    fun allowed(runGeneration: Long, currentGeneration: Long, testing: Boolean): Boolean =
        !testing && runGeneration == currentGeneration
}
