/*
 * Builds and checks encrypted voice packets. Each plaintext is the 16-byte session UUID, a kind
 * byte (0 probe, 1 audio), an 8-byte sequence and an 8-byte capture time, a 33-byte header,
 * followed by the PCM bytes. decode returns null for anything that fails decryption, names another
 * session or is malformed.
 */
package home.garrizo

import java.nio.ByteBuffer
import java.util.UUID

class UdpVoiceCodec(private val session: UUID, private val sendKey: ByteArray, private val receiveKey: ByteArray) {
    private var sent = 0L
    private var highest = -1L

    fun encode(pcm: ByteArray, captured: Long, probe: Boolean = false): ByteArray {
        // Audio must be an even byte count from 2 to 1280, and probes must be empty.
        require(if (probe) pcm.isEmpty() else pcm.size in 2..1280 && pcm.size % 2 == 0)
        val payload = ByteBuffer.allocate(33 + pcm.size)
            .putLong(session.mostSignificantBits).putLong(session.leastSignificantBits)
            .put((if (probe) 0 else 1).toByte())
            .putLong(if (probe) -1L else sent++)
            .putLong(captured)
            .put(pcm)
            .array()
        return Crypto.encrypt(sendKey, payload)
    }

    fun decode(packet: ByteArray): UdpVoiceFrame? = runCatching {
        if (packet.size !in 61 until 1342) return null
        val buffer = ByteBuffer.wrap(Crypto.decrypt(receiveKey, packet))
        if (buffer.remaining() < 33 || UUID(buffer.long, buffer.long) != session) return null
        val kind = buffer.get()
        val sequence = buffer.long
        val captured = buffer.long
        when (kind) {
            0.toByte() -> {
                if (sequence != -1L || buffer.hasRemaining()) return null
                UdpVoiceFrame(-1L, captured, ByteArray(0), probe = true)
            }
            1.toByte() -> {
                // highest starts at -1, so sequence 0 passes first; a repeat or older frame, such
                // as 5 after 7, is dropped.
                if (sequence < 0 || sequence <= highest) return null
                if (buffer.remaining() !in 2..1280 || buffer.remaining() % 2 != 0) return null
                val pcm = ByteArray(buffer.remaining()).also(buffer::get)
                highest = sequence
                UdpVoiceFrame(sequence, captured, pcm)
            }
            else -> null
        }
    }.getOrNull()

    fun clear() {
        sendKey.fill(0)
        receiveKey.fill(0)
    }
}
