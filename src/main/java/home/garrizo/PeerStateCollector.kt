/*
 * Compares each emitted peer map with the snapshot held in the shared reference and records a
 * diagnostics event for every peer whose connection state changed.
 */
package home.garrizo

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

// Logs every peer whose connection state differs from the previous emission.
internal class PeerStateCollector(
    private val previous: Ref.ObjectRef<Map<String, ConnectionState>>,
    private val engine: Engine
) : FlowCollector<Map<String, Connection>> {

    override suspend fun emit(peers: Map<String, Connection>) {
        val current = peers.mapValues { (_, connection) -> connection.state }
        current.forEach { (id, state) ->
            if (previous.element[id] != state) {
                engine.diagnostics.event(
                    "PEER STATE",
                    "peer=${id.take(12)} ${previous.element[id]} -> $state"
                )
            }
        }
        // Peers that vanish are never logged; replacing the snapshot simply drops them.
        previous.element = current
    }
}
