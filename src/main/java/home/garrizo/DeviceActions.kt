/*
 * A device counts as live only when READY or BUSY.
 */
package home.garrizo

object DeviceActions {
    fun live(state: ConnectionState): Boolean =
        state == ConnectionState.READY || state == ConnectionState.BUSY
}
