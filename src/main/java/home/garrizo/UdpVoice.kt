/*
 * Runs an encrypted voice link over one UDP socket: offer advertises the local port and a fresh
 * random 32-byte key, and configure takes the peer's offer, connects the socket and builds the
 * codec. send throws until configure has run, while receive returns null on timeout, before
 * configure, or when the codec rejects a packet. probe exchanges empty probe packets for about 800
 * ms, and close wipes both keys.
 */
package home.garrizo

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.UUID

import org.json.JSONObject

/** Connected, encrypted UDP voice channel. */
class UdpVoice(private val session: String) : AutoCloseable {
    private var codec: UdpVoiceCodec? = null
    private val socket = DatagramSocket().apply {
        // Caps each receive at 100 ms so the probe loop and polling callers wait only briefly.
        soTimeout = 100
        receiveBufferSize = 65536
        sendBufferSize = 16384
    }
    private val outgoing = ByteArray(32).also { SecureRandom().nextBytes(it) }

    val offer: JSONObject
        get() = JSONObject().put("v", 1).put("port", socket.localPort).put("key", Crypto.b64(outgoing))

    fun configure(address: InetAddress, remote: JSONObject) {
        require(remote.getInt("v") == 1)
        val port = remote.getInt("port")
        require(port in 1..65535)
        val key = Crypto.un64(remote.getString("key"))
        // Rejects a peer offer that carries our own key, such as an echoed offer.
        require(key.size == 32 && !outgoing.contentEquals(key))
        socket.connect(address, port)
        // Our own key encrypts outgoing packets; the peer's key decrypts incoming ones.
        codec = UdpVoiceCodec(UUID.fromString(session), outgoing, key)
    }

    fun send(pcm: ByteArray, captured: Long, probe: Boolean = false) {
        val packet = checkNotNull(codec).encode(pcm, captured, probe)
        socket.send(DatagramPacket(packet, packet.size))
    }

    fun receive(): UdpVoiceFrame? {
        // This is one byte larger than anything decode accepts, so a datagram that fills the
        // buffer may be truncated and is dropped.
        val packet = ByteArray(1342)
        val datagram = DatagramPacket(packet, packet.size)
        return try {
            socket.receive(datagram)
            codec?.decode(packet.copyOf(datagram.length))
        } catch (_: SocketTimeoutException) {
            null
        }
    }

    fun probe(): Boolean {
        val deadline = System.nanoTime() / 1_000_000L + 800
        var returned = false
        while (System.nanoTime() / 1_000_000L < deadline) {
            send(ByteArray(0), 0L, probe = true)
            receive()?.let {
                if (it.probe) returned = true
            }
            Thread.sleep(15L)
        }
        return returned
    }

    override fun close() {
        socket.close()
        codec?.clear()
        outgoing.fill(0)
    }
}
