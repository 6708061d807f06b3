/*
 * Receives the operations that CommandExecution dispatches, one method per action, with
 * destinations already resolved to a Destination.
 */
package home.garrizo

interface CommandActions {
    /**
     * Does nothing by default, so implementers may leave repeat unsupported.
     */
    fun repeatLast() {}
    fun stop()
    fun end()
    fun mute(value: Boolean)
    fun presence(anyone: Boolean)
    fun announce(destination: Destination, text: String)
    fun call(destination: Destination)
    fun tell(destination: Destination, text: String)
    fun compose(destination: Destination, arrival: Boolean)
    fun chime(destination: Destination)
    fun status(text: String)
}
