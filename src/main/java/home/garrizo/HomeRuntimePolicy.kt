/*
 * Repeated update calls with the same value do nothing; running changes only after start or stop
 * returns, so a throwing callback leaves it unchanged.
 */
package home.garrizo

/** Runs start or stop only when the wanted state changes. */
class HomeRuntimePolicy(private val start: () -> Unit, private val stop: () -> Unit) {
    var running = false
        private set

    fun update(wanted: Boolean) {
        if (wanted == running) return
        (if (wanted) start else stop).invoke()
        running = wanted
    }
}
