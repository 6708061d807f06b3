/*
 * Sends length-prefixed frames over a socket, checks the peer with signed ephemeral keys, then
 * encrypts JSON bodies with keys for each direction and sequence numbers. handshake must run
 * before send or receive, because the keys start empty; it sets remote, code and both directional
 * keys. stage and readPart record how far the exchange and the current read have gone.
 */
package home.garrizo

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import org.json.JSONObject

class Wire(val socket: Socket, private val store: Identity, private val onClose: () -> Unit = {}) : AutoCloseable {
    private val input = DataInputStream(socket.getInputStream())
    private val output = DataOutputStream(socket.getOutputStream())
    private var key = ByteArray(0)
    private var sendKey = ByteArray(0)
    private var receiveKey = ByteArray(0)
    private var sent = 0L
    private var received = 0L
    lateinit var remote: Member
    var code = ""
        private set
    var stage = "SOCKET_CONNECTED"
    var readPart = "NONE"
        private set
    init {
        // The 15 s timeout makes a read from a stalled peer throw instead of blocking.
        socket.soTimeout = 15_000
        socket.tcpNoDelay = true
    }

    val peerLabel: String get() = if (::remote.isInitialized) remote.id.take(12) else "unknown"

    fun handshake(join: Boolean = false) {
        stage = "HANDSHAKE"
        val pair = Crypto.keys()
        val ephemeral = Crypto.b64(pair.public.encoded)
        val nonce = Crypto.id()
        val profile = store.self.json().toString()
        rawSend(JSONObject()
            .put("v", 1).put("profile", profile).put("ephemeral", ephemeral).put("nonce", nonce)
            .put("signature", Crypto.sign(store.privateKey, "$ephemeral|$nonce|$profile")).toString().toByteArray())
        // The hello frame is limited to 16384 bytes.
        val hello = JSONObject(rawReceive(16_384).toString(Charsets.UTF_8))
        require(hello.getInt("v") == 1)
        remote = Member.parse(JSONObject(hello.getString("profile")))
        // Rejects a peer that shows this device's own identity.
        require(remote.id != store.self.id) { "Reflected identity" }
        require(Crypto.verify(remote.key, "${hello.getString("ephemeral")}|${hello.getString("nonce")}|${hello.getString("profile")}", hello.getString("signature")))
        // Unless joining, an untrusted peer ends the handshake, and the message block throws
        // UnpairedDevice instead of the usual require error.
        if (!join) require(store.trusted(remote)) { throw UnpairedDevice(remote.id.take(12)) }
        key = Crypto.shared(pair.private, hello.getString("ephemeral"))
        // Directional keys: the sender's own ephemeral key comes first in its send key.
        sendKey = Crypto.hash(key + "$ephemeral${hello.getString("ephemeral")}".toByteArray())
        receiveKey = Crypto.hash(key + "${hello.getString("ephemeral")}$ephemeral".toByteArray())
        // Both sides derive the same shared key, so both show the same code.
        code = Crypto.code(key)
        stage = "COMMAND"
    }

    // Synchronized so that concurrent senders cannot mix up sequence numbers or interleave frames.
    @Synchronized fun send(body: JSONObject) {
        rawSend(Crypto.encrypt(sendKey, JSONObject().put("sequence", sent++).put("body", body).toString().toByteArray()))
    }

    fun receive(max: Int = 6_500_000): JSONObject {
        val message = JSONObject(Crypto.decrypt(receiveKey, rawReceive(max)).toString(Charsets.UTF_8))
        // Messages must arrive numbered 0, 1, 2 and so on; a repeated or skipped message fails.
        require(message.getLong("sequence") == received++) { "Invalid sequence" }
        return message.getJSONObject("body")
    }

    private fun rawSend(payload: ByteArray) { output.writeInt(payload.size); output.write(payload); output.flush() }
    private fun rawReceive(max: Int): ByteArray {
        readPart = "LENGTH"
        val size = input.readInt()
        // Sizes outside 1..max are rejected before the buffer is allocated.
        require(size in 1..max)
        readPart = "BODY"
        val bytes = ByteArray(size)
        input.readFully(bytes)
        readPart = "COMPLETE"
        return bytes
    }
    // onClose runs even when closing the socket throws.
    override fun close() = try { socket.close() } finally { onClose() }
}
