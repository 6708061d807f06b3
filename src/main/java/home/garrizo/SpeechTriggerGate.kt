/*
 * A two-flag gate: waitForSpeech arms it, and trigger starts speech only when the gate is armed
 * and release approves. The gate is disarmed by completed or by a stop that release approves.
 */
package home.garrizo

/**
 * Holds a pending speech request until [release] allows it, then starts it.
 */
class SpeechTriggerGate(
    private val release: () -> Boolean,
    private val start: () -> Unit,
) {
    var android = false
        private set
    var waiting = false
        private set

    fun waitForSpeech() {
        waiting = true
        android = false
    }

    fun trigger(): Boolean {
        if (!waiting || !release()) return false
        waiting = false
        android = true
        start()
        return true
    }

    fun completed() {
        android = false
        waiting = false
    }

    /**
     * Unlike completed, stop leaves both flags unchanged when release refuses, and it reports that
     * refusal by returning false.
     */
    fun stop(): Boolean {
        if (!release()) return false
        waiting = false
        android = false
        return true
    }
}
