/*
 * Calls acquire with 40000 when ringing starts and calls release when it stops. Repeated identical
 * states do nothing.
 */
package home.garrizo

class RingingPower(private val acquire: (Long) -> Unit, private val release: () -> Unit) {
    private var active = false
    fun update(ringing: Boolean) {
        if (ringing == active) return
        if (ringing) acquire(40_000L) else release()
        active = ringing
    }
}
