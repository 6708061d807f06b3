/*
 * Keeps a quiet deadline based on timestamps the caller passes in; stopping listening clears it.
 */
package home.garrizo

/** Reports quiet for two seconds after listening starts. */
class RingingQuiet {
    private var listening = false
    private var until = 0L

    fun listening(value: Boolean, now: Long) {
        // Only the off-to-on change sets the deadline. Starting at 1000 gives quiet until 3000.
        if (value && !listening) until = now + 2_000L
        if (!value) until = 0L
        listening = value
    }

    fun quiet(now: Long): Boolean = listening && now < until
}
