/*
 * Sends a SAY message carrying the text to one peer over a new engine connection, decodes the
 * reply, logs the outcome and returns a line pairing the peer's name with the result label.
 */
package home.garrizo

import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal class AnnounceResult(private val engine: Engine, private val peer: Peer, private val text: String) {
    suspend operator fun invoke(): String {
        val result = runCatching {
            engine.connect(peer.host, peer.port).use { channel ->
                require(channel.remote.id == peer.member.id)
                channel.send(JSONObject().put("kind", "SAY").put("text", text))
                SpeechResult.decode(channel.receive(1_000))
            }
        }.getOrElse {
            if (it is CancellationException) throw it
            engine.diagnostics.event("ANNOUNCEMENT_TRANSPORT_FAILED", it::class.java.simpleName)
            SpeechResult.TRANSPORT_FAILED
        }
        engine.diagnostics.event("ANNOUNCEMENT_RESULT", "peer=${peer.member.id.take(12)} result=${result.name}")
        return "${peer.member.name}: ${result.label}"
    }
}
