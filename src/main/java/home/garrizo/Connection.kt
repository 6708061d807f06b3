/*
 * Value snapshot of a connection's state, failure count, retry time and timestamps.
 */
package home.garrizo

data class Connection(
    val state: ConnectionState = ConnectionState.DISCOVERING,
    val failures: Int = 0,
    val retryAt: Long = 0L,
    val lastReady: Long = 0L,
    val since: Long = 0L,
)

/** Where a peer's link stands: looked for, answering, in a call or talk, or failing. */
enum class ConnectionState { DISCOVERING, READY, BUSY, FAILED }
