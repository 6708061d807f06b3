/*
 * The engine's view of each peer's link: READY after a heartbeat or session succeeds, BUSY while a
 * call or talk holds it, FAILED (with a growing retry time) after a failure. States are kept by
 * member id in one StateFlow.
 */
package home.garrizo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class Connections {
    private val flow = MutableStateFlow<Map<String, Connection>>(emptyMap())
    val states: StateFlow<Map<String, Connection>> = flow

    private fun change(id: String, block: (Connection) -> Connection) =
        flow.update { it + (id to block(it[id] ?: Connection())) }

    fun ready(id: String, at: Long) = change(id) {
        val state = if (it.state == ConnectionState.BUSY) ConnectionState.BUSY else ConnectionState.READY
        it.copy(state = state, failures = 0, retryAt = 0L, lastReady = at, since = if (it.state == state) it.since else at)
    }

    fun busy(id: String, value: Boolean) = change(id) {
        val state = if (value) ConnectionState.BUSY else if (it.lastReady > 0) ConnectionState.READY else ConnectionState.DISCOVERING
        it.copy(state = state, since = if (it.state == state) it.since else System.currentTimeMillis())
    }

    // Retries wait 5 s more after each failure in a row, up to a minute.
    fun failed(id: String, at: Long) = change(id) {
        it.copy(state = ConnectionState.FAILED, failures = it.failures + 1,
            retryAt = at + minOf(60_000L, 5_000L * (it.failures + 1)), since = if (it.state == ConnectionState.FAILED) it.since else at)
    }

    fun forget(id: String) = flow.update { it - id }
}
