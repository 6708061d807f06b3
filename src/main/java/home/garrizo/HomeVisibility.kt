/*
 * Tracks started owners in a set and calls changed only on real transitions; a duplicate start is
 * absorbed by the set, and stopping with recreating true stays visible until a later plain stop.
 */
package home.garrizo

/** Visible while any owner is started, or while a stopping owner is being recreated. */
class HomeVisibility(private val changed: (Boolean) -> Unit) {
    var visible = false
        private set
    private val started = mutableSetOf<Any>()

    fun started(owner: Any) {
        started.add(owner)
        update(true)
    }

    fun stopped(owner: Any, recreating: Boolean = false) {
        started.remove(owner)
        update(started.isNotEmpty() || recreating)
    }

    private fun update(value: Boolean) {
        if (visible != value) {
            visible = value
            changed(value)
        }
    }
}
