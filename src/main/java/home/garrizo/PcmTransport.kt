/*
 * Streams audio as JSON messages over a Wire. A sender calls request and needs READY, then calls
 * send once per frame, then calls finish and expects ACK. The receiving side collects PCM frames
 * until END.
 */
package home.garrizo

import org.json.JSONObject

/**
 * PCM stream over a [Wire]: frames of 2..8192 bytes with an even length,
 * ended by END and acknowledged with ACK.
 */
object PcmTransport {
    fun send(wire: Wire, pcm: ByteArray) {
        // Only even sizes pass, so 4096 is accepted and 4097 throws.
        require(pcm.size in 2..8192 && pcm.size % 2 == 0)
        wire.send(JSONObject().put("kind", "PCM").put("data", Crypto.b64(pcm)))
    }
    fun finish(wire: Wire): Boolean {
        wire.send(JSONObject().put("kind", "END"))
        // Any reply other than ACK returns false.
        return wire.receive(1000).getString("kind") == "ACK"
    }

    fun receive(wire: Wire, frame: (ByteArray) -> Unit): Int {
        var frames = 0
        // Caps the whole session at 125 seconds of nanoTime, however many frames arrive.
        val deadline = System.nanoTime() + 125_000_000_000L
        while (System.nanoTime() < deadline) {
            val msg = wire.receive(16000)
            when (msg.getString("kind")) {
                "END" -> return frames
                "PCM" -> Crypto.un64(msg.getString("data")).also {
                    // Incoming frames face the same size rules as outgoing ones.
                    require(it.size in 2..8192 && it.size % 2 == 0)
                    frame(it); frames++
                }
                else -> error("Invalid audio packet")
            }
        }
        error("Audio session exceeded duration")
    }

    /** Returns true when the receiver answers READY. */
    fun request(wire: Wire, announcement: Boolean = false): Boolean {
        wire.send(JSONObject().put("kind", "AUDIO").apply { if (announcement) put("announcement", true) })
        return wire.receive(1000).getString("kind") == "READY"
    }
}
