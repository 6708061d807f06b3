/*
 * The app's one engine, built by GarrizoApp. It holds the Store, the peers and their connection
 * states, and the household networking: a TCP listener whose sessions run through
 * restartListenerSession, a scheduler that heartbeats PeerHealth.targets through heartbeatOnce,
 * and NSD advertising and discovery, each restarted as PeerHealth.repairs says. A new device joins
 * with the creator's six-digit invitation code: both sides confirm the Wire code they share, then
 * the creator trusts it and hands over the home (root, name, certificate, membership).
 */
package home.garrizo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.io.EOFException
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class Engine(val context: Context) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val store = Store(context)
    val status = MutableStateFlow("")
    val diagnostics = AudioDiagnostics(context)
    private val peerList = MutableStateFlow(store.peers())
    val peers: StateFlow<List<Peer>> = peerList
    private val lan = MutableStateFlow(false)
    val lanAvailable: StateFlow<Boolean> = lan
    private val pairRequest = MutableStateFlow<PairRequest?>(null)
    val pairing: StateFlow<PairRequest?> = pairRequest
    private val inviteState = MutableStateFlow<PairInvite?>(null)
    /** The invitation this creator shows under Settings → Add Device, while it lasts. */
    val invite: StateFlow<PairInvite?> = inviteState
    val connections = Connections()
    val sockets = SocketSessions()
    val slots = Semaphore(32)
    val heartbeatPending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Endpoints that NSD resolved, by service name. */
    private val discovered = MutableStateFlow<Map<String, Found>>(emptyMap())
    @Volatile var port = 0
        private set
    @Volatile private var server: ServerSocket? = null
    private var scheduler: Job? = null
    private var registration: NsdManager.RegistrationListener? = null
    @Volatile private var advertising = false
    @Volatile private var advertisedName = ""
    private var registeredAt = 0L
    private var discovery: NsdManager.DiscoveryListener? = null
    @Volatile private var discovering = false

    init {
        // Logs each peer's connection state change.
        scope.launch { connections.states.collect(PeerStateCollector(Ref.ObjectRef<Map<String, ConnectionState>>().apply { element = emptyMap() }, this@Engine)) }
    }

    /** Starts or repairs the networking; screens and HomeService call it whenever they start. */
    @Synchronized fun start() {
        refreshNetwork()
        repair()
        desktop.start()
    }

    /** Closes the listener and the sockets and stops the scheduler and NSD. */
    @Synchronized fun stop() {
        scheduler?.cancel(); scheduler = null
        runCatching { server?.close() }; server = null
        sockets.restart()
        registration?.let { runCatching { nsd()?.unregisterService(it) } }; registration = null; advertising = false
        discovery?.let { runCatching { nsd()?.stopServiceDiscovery(it) } }; discovery = null; discovering = false
        desktop.stop()
    }

    fun homeRuntimeWanted(): Boolean =
        PersonalAvailability.wanted(store.role, store.backgroundAvailability, (context as? GarrizoApp)?.appInUse == true)

    fun createHome(name: String) {
        try {
            store.create(name)
        } catch (e: IllegalArgumentException) {
            status.value = "Enter a home name of 1–60 characters."; return
        }
        store.needsProfile = true
        store.refreshMembership()
        status.value = "Home created"
        readvertise()
    }

    fun saveProfile(name: String, role: String) {
        if (name.isBlank() || name.trim().length > 60 || role !in listOf("PERSONAL", "STATION")) {
            status.value = "Enter a device name of 1–60 characters."; return
        }
        store.name = name.trim(); store.role = role; store.needsProfile = false
        status.value = "Profile saved"
        readvertise()
    }

    fun household(): Home {
        val now = System.currentTimeMillis()
        val peers = peerList.value
        return HouseholdModel.migrate(store.root, store.homeName, listOf(store.self) + peers.map { it.member },
            peers.filter { it.online(now) }.map { it.member.id }.toSet() + store.self.id)
    }

    /** Opens a connection and runs the handshake; `join` lets an untrusted creator answer. */
    fun connect(host: String, port: Int, epoch: Long = sockets.epoch(), join: Boolean = false): Wire {
        val socket = Socket()
        check(sockets.add(socket, epoch)) { "Network restarted" }
        try {
            socket.connect(InetSocketAddress(host, port), 3_000)
            return Wire(socket, store) { sockets.remove(socket) }.apply { handshake(join) }
        } catch (e: Exception) {
            runCatching { socket.close() }; sockets.remove(socket)
            throw e
        }
    }

    fun connectHomePeer(peer: Peer): Wire = connect(peer.host, peer.port).also {
        if (it.remote.id != peer.member.id) { it.close(); throw UnpairedDevice(it.peerLabel) }
    }

    /** Serves one accepted socket: handshake, then each packet by its "kind" until the peer closes. */
    suspend fun handle(socket: Socket, session: Long) {
        val wire = Wire(socket, store)
        wire.handshake(join = inviteState.value != null)
        val remote = wire.remote
        if (!store.trusted(remote)) return admit(wire, wire.receive(4_096))
        while (sockets.current(session)) {
            val packet = try { wire.receive() } catch (_: EOFException) { return }
            // An armed station takes no intercom, chime or announcement.
            if (ArmedIntercom.blocked(packet.getString("kind")) && arming.armed) return wire.send(JSONObject().put("kind", "BUSY"))
            when (val kind = packet.getString("kind")) {
                "HELLO" -> { learn(remote, packet, socket.inetAddress.hostAddress.orEmpty()); wire.send(hello()) }
                "CHAT_MESSAGE" -> { val message = ChatEnvelope.parse(packet.getJSONObject("message"))
                    wire.send(JSONObject().put("kind", "CHAT_ACK").put("id", message.id).put("state", chat.receive(message, remote))) }
                "CHAT_READ" -> { val id = packet.getString("id"); chat.readReceipt(id, remote); wire.send(JSONObject().put("kind", "CHAT_READ_ACK").put("id", id)) }
                "CHAT_SYNC" -> wire.send(chat.syncPacket())
                "CONVERSATION_INVITE" -> return conversations.incoming(wire, packet)
                "AUDIO" -> listenTalk(wire, packet)
                "SAY" -> wire.send(sayReceived(packet.getString("text")).packet())
                "CHIME" -> { chimed(remote.name); wire.send(JSONObject().put("kind", "ACK")) }
                "MESSAGE" -> { received(remote, packet); wire.send(JSONObject().put("kind", "ACK")) }
                "ASSISTANT_STATUS", "ASSISTANT_ALIAS", "ASSISTANT_MEMORY" -> wire.send(assistantAnswer(packet))
                "ARMING", "MOTION_LIST", "MOTION_THUMB", "MOTION_WATCHED", "MOTION_VIDEO" -> securityPacket(wire, packet)
                "TV_MIC_INVITE" -> return tvCalls.incoming(wire, packet)
                "VISION_ANALYSE" -> wire.send(VisionSharing.serve(this, remote, packet))
                "VISION_CANCEL" -> { VisionSharing.cancelHosted(remote, packet.getString("id")); wire.send(JSONObject().put("kind", "VISION_CANCEL").put("id", packet.getString("id"))) }
                else -> throw IllegalArgumentException("Unknown packet $kind")
            }
        }
    }

    fun incomingFailure(e: Exception) {
        diagnostics.error("Incoming session", e)
        if (ReleaseExperience.current.showConnectionFailure(e)) {
            status.value = ReleaseExperience.current.status("Needs attention • incoming session failed")
        }
    }

    /** One heartbeat: exchange HELLO with the endpoint; a failure marks a known peer FAILED. */
    suspend fun heartbeat(found: Found) {
        if (store.root.isBlank()) return
        val known = found.name.takeIf { it.startsWith("known:") }?.removePrefix("known:")
        try {
            connect(found.host, found.port).use { wire ->
                wire.send(hello())
                val reply = wire.receive(262_144)
                require(reply.getString("kind") == "HELLO")
                learn(wire.remote, reply, found.host)
            }
        } catch (e: Exception) {
            if (known != null && store.peers().any { it.member.id == known }) connections.failed(known, System.currentTimeMillis())
            diagnostics.event("HEARTBEAT FAILED", "${found.host}:${found.port} ${e.javaClass.simpleName}")
        }
    }

    /** NSD resolved an endpoint; a joiner waiting for an invitation also learns of it here. */
    fun discover(found: Found) {
        discovered.update { it + (found.name to found) }
    }

    /** Shows a new invitation code under Add Device and advertises it. */
    fun addDevice(): PairInvite =
        PairInvite(PairInvite.newCode(), Crypto.fingerprint(store.root)).also { inviteState.value = it; readvertise() }

    fun cancelInvite() {
        inviteState.value = null
        readvertise()
    }

    /** Finds the creator that advertises this code, joins with a join handshake and pairs. */
    fun joinByCode(code: String) {
        if (!Regex("[0-9]{6}").matches(code)) { status.value = "Enter the six-digit invitation code."; return }
        status.value = "Looking for the home showing this code…"
        start()
        scope.launch {
            val found = withTimeoutOrNull(30_000) {
                discovered.first { map -> map.values.any { it.invite == inviteTag(it.home, code) } }
                    .values.first { it.invite == inviteTag(it.home, code) }
            }
            if (found == null) { status.value = "No home showing this code was found. Check both devices are on the same Wi-Fi."; return@launch }
            try {
                join(found, code)
            } catch (e: Exception) {
                diagnostics.error("Join", e)
                status.value = "Pairing failed. Try again."
            }
        }
    }

    /** Removes a device from the home (creator only) and tells the others at once. */
    fun removeDevice(id: String) {
        if (!store.canRevokeMember(id)) return
        store.revokeMember(id)
        connections.forget(id)
        peerList.value = store.peers()
        status.value = "Device removed"
        heartbeatAll()
    }

    /** Leaves the home: the sessions with its peers end, then the Store forgets it (Store.leaveHome). */
    fun leaveHome() {
        stop()
        inviteState.value = null
        peerList.value.forEach { connections.forget(it.member.id) }
        store.leaveHome()
        peerList.value = store.peers()
        status.value = "Left the home"
        start()
    }

    private suspend fun join(found: Found, code: String) {
        connect(found.host, found.port, join = true).use { wire ->
            wire.send(JSONObject().put("kind", "PAIR").put("code", code).put("port", port))
            // The answers wait for people, longer than the Wire's read timeout.
            wire.socket.soTimeout = 150_000
            val reply = wire.receive(4_096)
            if (reply.getString("kind") != "PAIR_CONFIRM") { status.value = reply.optString("reason", "Pairing was refused."); return }
            val accepted = confirm(wire)
            wire.send(JSONObject().put("kind", "PAIR_ANSWER").put("accepted", accepted))
            if (!accepted) { status.value = "Pairing cancelled."; return }
            val home = wire.receive(262_144)
            if (home.getString("kind") != "PAIR_HOME") { status.value = home.optString("reason", "Pairing was refused."); return }
            val root = home.getString("root")
            require(root == wire.remote.key && Crypto.verify(root, store.publicKey, home.getString("certificate")))
            store.certificate = home.getString("certificate"); store.homeName = home.getString("name"); store.root = root
            store.savePeers(Discovery.upsert(store.peers(), Peer(wire.remote, found.host, found.port, System.currentTimeMillis())))
            home.optJSONObject("membership")?.let { store.reconcileMembership(it) }
            store.needsProfile = true
            peerList.value = store.peers()
            status.value = "Joined ${store.homeName}"
        }
        readvertise()
        heartbeatAll()
    }

    /** Creator side of pairing, for an untrusted device that connected while an invitation lasts. */
    private suspend fun admit(wire: Wire, packet: JSONObject) {
        val invite = inviteState.value
        if (packet.getString("kind") != "PAIR" || invite == null || packet.optString("code") != invite.code) {
            wire.send(JSONObject().put("kind", "PAIR_REFUSED").put("reason", "The invitation code did not match."))
            status.value = "A device tried to join with a wrong invitation code."
            return
        }
        wire.send(JSONObject().put("kind", "PAIR_CONFIRM"))
        wire.socket.soTimeout = 150_000
        val ours = CompletableDeferred<Boolean>()
        val local = scope.launch { ours.complete(confirm(wire)) }
        val theirs = wire.receive(4_096).let { it.getString("kind") == "PAIR_ANSWER" && it.getBoolean("accepted") }
        if (!theirs) pairRequest.value?.answer?.complete(false)
        val accepted = ours.await() && theirs
        local.join()
        if (!accepted) {
            wire.send(JSONObject().put("kind", "PAIR_REFUSED").put("reason", "Pairing was cancelled."))
            status.value = "Pairing cancelled."
            return
        }
        val certificate = Crypto.sign(store.privateKey, wire.remote.key)
        val member = wire.remote.copy(certificate = certificate)
        val host = wire.socket.inetAddress.hostAddress.orEmpty()
        store.savePeers(Discovery.upsert(store.storedPeers(), Peer(member, host, packet.optInt("port"), System.currentTimeMillis())))
        store.refreshMembership(member)
        wire.send(JSONObject().put("kind", "PAIR_HOME").put("root", store.root).put("name", store.homeName)
            .put("certificate", certificate).put("membership", store.membershipPacket()))
        inviteState.value = null
        peerList.value = store.peers()
        status.value = "${member.name} joined the home"
        readvertise()
    }

    /** Shows the pairing code with the other device's name until this user answers (2 min at most). */
    private suspend fun confirm(wire: Wire): Boolean {
        val request = PairRequest(wire.remote.name, wire.code, CompletableDeferred())
        pairRequest.value = request
        return try {
            withTimeoutOrNull(120_000) { request.answer.await() } ?: false
        } finally {
            pairRequest.compareAndSet(request, null)
        }
    }

    private fun hello() = JSONObject().put("kind", "HELLO").put("port", port).put("presence", store.presence)
        .put("membership", store.membershipPacket())
        .put("vision", VisionSharing.advertisement(context)).put("localAi", LocalAiHost.advertisement(context, store))

    /** Takes a trusted peer's HELLO: its membership, address, presence, and READY. */
    private fun learn(remote: Member, hello: JSONObject, host: String) {
        hello.optJSONObject("membership")?.let { packet -> runCatching { store.reconcileMembership(packet) } }
        val now = System.currentTimeMillis()
        val known = store.storedPeers()
        if (remote.id in store.revokedMemberIds()) return
        val old = known.firstOrNull { it.member.id == remote.id } ?: Peer(remote)
        store.savePeers(Discovery.upsert(known, old.copy(member = remote, host = host,
            port = hello.optInt("port", old.port), seen = now, presence = hello.optString("presence", old.presence))))
        peerList.value = store.peers()
        connections.ready(remote.id, now)
        VisionSharing.learn(remote, hello)
        runCatching { householdAi.learn(remote, hello, host) }
    }

    private fun heartbeatAll() {
        PeerHealth.targets(store.peers(), discovered.value.values.filter { it.home == homeId() && it.name != advertisedName }).forEach { found ->
            val key = "${found.host}:${found.port}"
            if (heartbeatPending.add(key)) scope.launch { heartbeatOnce(found, key) }
        }
    }

    private fun homeId() = if (store.root.isBlank()) "" else Crypto.fingerprint(store.root)

    private fun inviteTag(home: String, code: String) = Crypto.b64(Crypto.hash("$home|$code".toByteArray()))

    private fun refreshNetwork() {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager?.activeNetwork?.let { manager.getNetworkCapabilities(it) }
        lan.value = capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }

    @Synchronized private fun repair() {
        val parts = PeerHealth.repairs(lan.value, server?.isClosed == false, scheduler?.isActive == true,
            advertising, System.currentTimeMillis() - registeredAt, discovering)
        if ("listener" in parts) listen()
        if ("scheduler" in parts) schedule()
        if ("advertising" in parts) readvertise()
        if ("discovery" in parts) discoverServices()
    }

    private fun listen() {
        runCatching { server?.close() }
        sockets.restart()
        val socket = ServerSocket(port).also { server = it; port = it.localPort }
        val session = sockets.epoch()
        scope.launch {
            while (isActive && !socket.isClosed) {
                val accepted = runCatching { socket.accept() }.getOrNull() ?: break
                if (!slots.tryAcquire()) { runCatching { accepted.close() }; continue }
                if (!sockets.add(accepted, session)) { slots.release(); continue }
                launch { restartListenerSession(accepted, session) }
            }
        }
    }

    private fun schedule() {
        scheduler = scope.launch {
            while (isActive) {
                refreshNetwork()
                repair()
                peerList.value = store.peers()
                val now = System.currentTimeMillis()
                if (store.root.isNotBlank()) heartbeatAll()
                chat.tick()
                connections.states.value.forEach { (id, connection) ->
                    if (connection.state == ConnectionState.READY && peerList.value.none { it.member.id == id && it.online(now) }) {
                        connections.failed(id, now)
                    }
                }
                delay(10_000)
            }
        }
    }

    private fun nsd(): NsdManager? = context.getSystemService(NsdManager::class.java)

    @Synchronized private fun readvertise() {
        val manager = nsd() ?: return
        registration?.let { runCatching { manager.unregisterService(it) } }
        if (server == null) return
        advertising = false
        registeredAt = System.currentTimeMillis()
        val info = NsdServiceInfo().apply {
            serviceName = "Garrizo ${store.name}".take(60); serviceType = SERVICE; port = this@Engine.port
            setAttribute("home", homeId())
            inviteState.value?.let { setAttribute("invite", inviteTag(homeId(), it.code)) }
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) { advertising = true; advertisedName = info.serviceName }
            override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) { advertising = false }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
        }
        registration = listener
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    private fun discoverServices() {
        val manager = nsd() ?: return
        discovery?.let { runCatching { manager.stopServiceDiscovery(it) } }
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) { discovering = true }
            override fun onDiscoveryStopped(type: String) { discovering = false }
            override fun onStartDiscoveryFailed(type: String, code: Int) { discovering = false }
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
            override fun onServiceLost(info: NsdServiceInfo) { discovered.update { it - info.serviceName } }
            override fun onServiceFound(info: NsdServiceInfo) {
                scope.launch {
                    val resolved = suspendCancellableCoroutine<NsdServiceInfo?> { c -> manager.resolveService(info, NsdResolveListener(c)) } ?: return@launch
                    val host = resolved.host?.hostAddress ?: return@launch
                    fun text(key: String) = resolved.attributes[key]?.toString(Charsets.UTF_8).orEmpty()
                    discover(Found(resolved.serviceName, host, resolved.port, text("home"), text("invite")))
                }
            }
        }
        discovery = listener
        runCatching { manager.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, listener) }
    }

    // Chat
    val chat = HouseholdChat(this)
    val chatVoice = ChatVoice(this)

    // Calls and talk
    val audio = Audio(context, diagnostics)
    internal val floor = IntercomFloor()
    val callSignals = CallSignals(context)
    val lastCallQuality = MutableStateFlow<CallQualitySnapshot?>(null)
    internal val conversations = Conversations(EngineConversationHost(this)) { peer -> connect(peer.host, peer.port) }
    /** Wires of the push-to-talk sessions in progress, sent and received. */
    val talkStreams: MutableSet<Wire> = ConcurrentHashMap.newKeySet()

    /** The paired peers a destination names; offline ones too when reachable is false. */
    fun destinations(destination: Destination, reachable: Boolean = true): List<Peer> {
        val ids = HouseholdModel.resolve(household(), destination, store.self.id, reachable)
        return peerList.value.filter { it.member.id in ids }
    }

    /** Calls the device a destination names. */
    fun call(destination: Destination) {
        destinations(destination).firstOrNull()?.let(conversations::call) ?: run { status.value = "That device is unavailable." }
    }

    /** Answers or declines the ringing call; start first puts HomeService in the foreground for the microphone. */
    fun answerIncoming(accept: Boolean, start: Boolean = false) {
        if (accept && start) HomeService.prepareConversation(context)
        conversations.answer(accept)
    }

    fun endVoiceCall() = conversations.end()

    /** Stops the call, the push-to-talk in either direction, the ringing and spoken answers. */
    fun stopAllAudio() {
        stopVisionSpeech()
        conversations.end()
        callSignals.ring(null)
        audio.stop()
        talkStreams.forEach { runCatching { it.close() } }
    }

    /** Starts push-to-talk to these peers; false when a call or another talk holds the floor. */
    fun talk(peers: List<Peer>, announcement: Boolean = false): Boolean {
        if (peers.isEmpty() || conversations.state.value != null) return false
        val ids = peers.map { it.member.id }.toSet()
        val tx = floor.acquire(IntercomPhase.CONNECTING, peers.joinToString { it.member.name }, ids) ?: return false
        val generation = sockets.epoch()
        scope.launch { talkRoutine(peers, tx, announcement, ids, generation) }
        return true
    }

    /** Ends this device's push-to-talk: capture stops and the routine finishes every wire. */
    fun finishTalk() {
        val current = floor.state.value
        if (current.peerIds.isNotEmpty() && current.phase in setOf(IntercomPhase.CONNECTING, IntercomPhase.TALKING)) {
            audio.stop()
            floor.move(current.token, IntercomPhase.FINISHING)
        }
    }

    /** Plays a peer's push-to-talk; BUSY while a call or another talk holds the floor. */
    private fun listenTalk(wire: Wire, packet: JSONObject) {
        val remote = wire.remote
        val token = if (conversations.state.value != null) null
            else floor.acquire(IntercomPhase.LISTENING, remote.name, setOf(remote.id))
        if (token == null) { wire.send(JSONObject().put("kind", "BUSY")); return }
        talkStreams += wire
        try {
            wire.send(JSONObject().put("kind", "READY"))
            status.value = (if (packet.optBoolean("announcement")) "Announcement from " else "Listening to ") + remote.name
            audio.play { frame -> PcmTransport.receive(wire, frame) }
            wire.send(JSONObject().put("kind", "ACK"))
        } finally {
            talkStreams -= wire
            floor.release(token)
        }
    }

    /** Rings a short chime on a peer. */
    fun chime(peer: Peer) {
        scope.launch {
            val rang = runCatching {
                connectHomePeer(peer).use { it.send(JSONObject().put("kind", "CHIME")); it.receive(1_000).getString("kind") == "ACK" }
            }.getOrDefault(false)
            status.value = if (rang) "Chimed ${peer.member.name}" else "${peer.member.name} did not answer the chime."
        }
    }

    private fun chimed(name: String) {
        status.value = "Chime from $name"
        runCatching {
            val tone = android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 80)
            tone.startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 400)
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ tone.release() }, 600)
        }
    }

    /** Says whether anyone, or who, of the household's personal devices is home. */
    fun reportPresence(anyone: Boolean) {
        val now = System.currentTimeMillis()
        val home = peerList.value.filter { it.home(now) }.map { it.member.name }
        status.value = when {
            home.isEmpty() -> "No one is home."
            anyone -> "Yes, someone is home."
            else -> "Home: ${home.joinToString()}."
        }
    }

    private val lastSpoken = LastSpoken()

    /** Speaks a message this device received unless a call, a talk or the microphone is busy; kept for repeatLast. */
    fun sayReceived(text: String): SpeechResult =
        SpeechResult.receive(conversations.state.value != null || floor.state.value.phase != IntercomPhase.IDLE || audio.recording.get()) {
            appointmentPrompt(text) { spoken -> lastSpoken.completed(text, spoken) }
        }

    fun repeatLast() = lastSpoken.repeat { appointmentPrompt(it) {} }

    /** Speaks text on each device of the destination (SAY) and tells how each answered. */
    suspend fun assistantAnnouncement(text: String, destination: Destination = Destination.Everyone): String = coroutineScope {
        val peers = destinations(destination)
        if (peers.isEmpty()) "No device is available." else peers.map { async { AnnounceResult(this@Engine, it, text)() } }.awaitAll().joinToString("\n")
    }

    /** Leaves a typed message on each device of the destination and tells where it arrived. */
    suspend fun assistantMessage(text: String, destination: Destination): String {
        val peers = destinations(destination, false)
        if (peers.isEmpty()) return "That device is unavailable."
        return peers.joinToString("\n") { "${it.member.name}: ${if (deliver(it, text, -1)) "message delivered" else "not delivered"}" }
    }

    /** Sends a message (text, base64 PCM audio, arrival lock) to a member's device, which keeps it in its Store messages. */
    fun sendMessage(memberId: String, text: String, mediaCount: Int = -1, audio: String = "", arrival: Boolean = false) {
        val peer = peerList.value.firstOrNull { it.member.id == memberId } ?: return
        scope.launch { deliver(peer, text, mediaCount, audio, arrival) }
    }

    private fun deliver(peer: Peer, text: String, mediaCount: Int, audio: String = "", arrival: Boolean = false): Boolean = runCatching {
        val message = Message(UUID.randomUUID().toString(), store.self.id, peer.member.id, text, audio, System.currentTimeMillis(),
            arrival, motionCount = mediaCount)
        connectHomePeer(peer).use {
            it.send(JSONObject().put("kind", "MESSAGE").put("message", message.json()))
            it.receive(1_000).getString("kind") == "ACK"
        }
    }.getOrElse { diagnostics.error("Send message", it); false }

    /** Keeps a message a peer sent to this device and shows it. */
    private fun received(remote: Member, packet: JSONObject) {
        val message = Message.parse(packet.getJSONObject("message"))
        require(message.sender == remote.id && message.recipient == store.self.id)
        val messages = store.messages()
        if (messages.none { it.id == message.id }) store.saveMessages(messages + message)
        HomeService.notifyMessage(context, remote.name, message.text)
        if (message.motionCount >= 0) { returnCounts.merge(remote.id, message.motionCount, Int::plus); if (returnFeedback == null) returnFeedback = ReturnFeedbackTask(this).also(returnFeedbackHandler::post) }
    }

    /** Claims a kept voice message (PLAYED from now on) and plays it on the speaker. */
    fun playMessage(message: Message) {
        store.saveMessages(store.messages().map { if (it.id == message.id) it.copy(state = "PLAYED") else it })
        val pcm = Crypto.un64(message.audio)
        scope.launch {
            runCatching { audio.play { out -> (pcm.indices step LiveAudioFormat.FRAME_BYTES).onEach { out(pcm.copyOfRange(it, minOf(pcm.size, it + LiveAudioFormat.FRAME_BYTES))) }.count() } }
                .onFailure { diagnostics.error("Play message", it) }
        }
    }

    // Commands
    val commandRuntime = CommandRuntime(this)
    val deviceAliases = DeviceAliases(context, store)
    /** The app's spoken answers: the offline local voice, one answer at a time. */
    private val localSpeaker = LocalSpeaker(context, diagnostics)
    private val visionSpeech = VisionSpeech(::localVoiceBusy, audio::speechFocus, releaseVisionSpeechFocus(audio), localSpeaker::say, stopVisionSpeechLocal(localSpeaker))
    val localVoiceSpeakingState: StateFlow<Boolean> get() = localSpeaker.speaking
    val localVoiceSpeaking: Boolean get() = localSpeaker.speaking.value
    /** The local voice can't speak now: it speaks already, or a call, talk or recording holds the audio. */
    fun localVoiceBusy(): Boolean = localVoiceSpeaking || conversations.state.value != null ||
        floor.state.value.phase != IntercomPhase.IDLE || audio.recording.get() || audio.playing.get()
    fun speakVisionAnswer(text: String): SpeechResult = visionSpeech.say(text)
    fun stopVisionSpeech() = visionSpeech.interrupt()
    /** Speaks a prompt of a spoken dialog; done tells whether it was spoken to its end. */
    fun appointmentPrompt(text: String, done: (Boolean) -> Unit): SpeechResult =
        if (localVoiceBusy()) SpeechResult.BUSY else localSpeaker.say(text, done)
    /** This phone's own presence (AUTO or AWAY), told to the household with the next HELLO. */
    fun setPersonalPresence(value: String) {
        store.presence = value
        status.value = if (value == "AWAY") "Marked away from home" else "Marked home"
        heartbeatAll()
    }
    /** Sends one assistant request to a paired peer and returns its answer. */
    suspend fun assistantPacket(peer: Peer, packet: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        connectHomePeer(peer).use { it.send(packet); it.receive(262_144) }
    }
    /** Motion messages counted per sender until ReturnFeedbackTask announces them. */
    val returnCounts = ConcurrentHashMap<String, Int>()
    @Volatile var returnFeedback: Runnable? = null
    val returnFeedbackHandler = Handler(Looper.getMainLooper())

    private fun assistantAnswer(packet: JSONObject): JSONObject = try {
        when (packet.getString("kind")) {
            "ASSISTANT_STATUS" -> JSONObject().put("version", "0.4.144").put("versionCode", 177)
            "ASSISTANT_MEMORY" -> commandRuntime.assistant.memoryRequest(packet)
            else -> JSONObject().put("", true).put("aliases",
                deviceAliases.confirm(packet.getString("alias"), packet.getString("participantId"), household()))
        }
    } catch (e: Exception) {
        JSONObject().put("error", e.message ?: "Request failed")
    }.put("kind", packet.getString("kind"))

    // Hands-free
    /** Development telemetry; it stays off in a release build (ReleaseExperience). */
    val telemetry = DevelopmentTelemetry(context, store)
    val handsFree = HandsFree(this)

    // Security
    val arming = HomeArming(this)
    /** A personal phone's departure plan, as the stations last answered it. */
    val departureStatus = MutableStateFlow("")
    val departurePlanned = MutableStateFlow(false)

    private fun stations(target: String = "all") = peers.value.filter {
        it.member.role == "STATION" && (target == "all" || target == it.member.id || target.equals(it.member.name, ignoreCase = true))
    }.distinctBy { it.member.id }

    /** A station arms itself ("self", its own name, "all"); stations named by the target get ARMING. */
    fun armingCommand(command: ArmCommand) {
        val here = store.role == "STATION" && (command.target in setOf("self", "all", store.self.id) || command.target.equals(store.name, ignoreCase = true))
        val targets = stations(command.target)
        scope.launch {
            val results = (if (here) listOf(ArmingFeedback.format(store.name, command.armed, arming.request(command.armed))) else emptyList()) +
                targets.map { peer -> async { ArmingFeedback.format(peer.member.name, command.armed, runCatching { armingCommandPacket(peer, command.armed) }.getOrNull() ?: "not reachable") } }.awaitAll()
            val answer = results.joinToString("; ").ifBlank { "Which station?" }
            status.value = answer
            ArmingSpeech(this@Engine, answer)()
        }
    }

    /** Sends one ARMING packet to a station and returns the detail it answers with. */
    suspend fun armingPacket(peer: Peer, packet: JSONObject): String = armingExchange(peer, packet).getString("detail")

    /** The station's ready, armed and recording flags and its detail. */
    suspend fun stationStatus(peer: Peer): JSONObject = armingExchange(peer, JSONObject().put("kind", "ARMING"))

    private suspend fun armingExchange(peer: Peer, packet: JSONObject) = withContext(Dispatchers.IO) {
        connectHomePeer(peer).use { wire -> wire.send(packet); wire.receive(65_536).also { require(it.getString("kind") == "ARMING") } }
    }

    /** A personal phone turns auto-arm on or off for itself and tells every station which phone to watch. */
    fun configureAutoArming(enabled: Boolean, personalId: String) {
        scope.launch {
            try { AutoArmingConfig(this@Engine, enabled, personalId)() } catch (e: IllegalArgumentException) { status.value = e.message.orEmpty(); return@launch }
            val packet = JSONObject().put("kind", "ARMING").put("auto", enabled).put("personal", personalId)
            status.value = stations().map { peer -> async { "${peer.member.name}: ${runCatching { armingPacket(peer, packet) }.getOrDefault("unavailable")}" } }.awaitAll().joinToString("; ")
        }
    }

    /** "Arm when I leave" (arm) or its cancellation, sent from a personal phone to every station. */
    fun planDeparture(arm: Boolean, window: Boolean = false) {
        scope.launch {
            val packet = JSONObject().put("kind", "ARMING").put("departure", arm).put("window", window)
            val answers = stations().map { peer -> async { peer.member.name to runCatching { armingPacket(peer, packet) }.getOrDefault("") } }.awaitAll()
            departurePlanned.value = arm && answers.any { it.second.startsWith("Departure received") }
            departureStatus.value = answers.joinToString(" · ") { (name, detail) -> ReturnHomeFeedback.departureResult(name, detail, arm) }
            status.value = departureStatus.value.ifBlank { "No paired stations" }
        }
    }

    suspend fun recordingIndex(peer: Peer): JSONArray = withContext(Dispatchers.IO) { recordingRequest("MOTION_LIST", peer, null).getJSONArray("recordings") }

    suspend fun markRecordingWatched(peer: Peer, id: String) { withContext(Dispatchers.IO) { recordingRequest("MOTION_WATCHED", peer, id) } }

    /** Fetches one clip (MOTION_VIDEO, MOTION_DATA..., MOTION_END) into file, reporting progress. */
    suspend fun downloadRecording(peer: Peer, id: String, file: File, progress: (Long, Long) -> Unit = { _, _ -> }): File = withContext(Dispatchers.IO) {
        connectHomePeer(peer).use { wire ->
            wire.send(JSONObject().put("kind", "MOTION_VIDEO").put("id", id))
            val total = wire.receive(4_096).also { require(it.getString("kind") == "MOTION_VIDEO") }.getLong("bytes")
            require(total in 1..StationRecordings.MAX_BYTES)
            val meter = RecordingDownloadProgress(progress).apply { start(total) }
            var received = 0L
            file.outputStream().use { out ->
                while (true) {
                    val part = wire.receive(262_144)
                    if (part.getString("kind") == "MOTION_END") break
                    require(part.getString("kind") == "MOTION_DATA")
                    val bytes = Crypto.un64(part.getString("data"))
                    out.write(bytes); received += bytes.size; meter.received(received)
                }
            }
            meter.complete()
            file
        }
    }

    /** The station side: ARMING answers with the arming state; MOTION_* serve this station's clips. */
    private suspend fun securityPacket(wire: Wire, packet: JSONObject) {
        val kind = packet.getString("kind")
        val clips = arming.directory
        val id = packet.optString("id")
        when (kind) {
            "ARMING" -> {
                val detail = try {
                    when {
                        packet.has("armed") -> arming.request(packet.getBoolean("armed"))
                        packet.has("departure") -> arming.departureRequest(wire.remote.id, packet.getBoolean("departure"), packet.optBoolean("window"))
                        packet.has("auto") -> { arming.autoConfig(packet.getBoolean("auto"), packet.getString("personal")); if (packet.getBoolean("auto")) "Auto-arm on" else "Auto-arm off" }
                        else -> arming.state.value.detail
                    }
                } catch (e: IllegalArgumentException) { e.message.orEmpty() }
                val state = arming.state.value
                wire.send(JSONObject().put("kind", kind).put("ready", state.ready).put("armed", state.armed).put("recording", state.recording).put("detail", detail))
            }
            "MOTION_LIST" -> wire.send(JSONObject().put("kind", kind).put("recordings", StationRecordings.index(clips, arming.activeClip, viewer = wire.remote.id)))
            "MOTION_THUMB" -> wire.send(JSONObject().put("kind", kind).put("data", Crypto.b64(File(clips, "${StationRecordings.find(clips, arming.activeClip, id).nameWithoutExtension}.jpg").readBytes())))
            "MOTION_WATCHED" -> { StationRecordings.markWatched(clips, arming.activeClip, id, wire.remote.id); wire.send(JSONObject().put("kind", kind)) }
            "MOTION_VIDEO" -> StationRecordings.transfer(StationRecordings.find(clips, arming.activeClip, id), wire::send)
        }
    }

    // TV
    /** The TV's calls through a companion phone's microphone, and the phone's side of them. */
    val tvCalls = TvCalls(this).also { if (it.television) it.start() }

    /** The TV's arm or disarm of one station (by id) or of "all" stations, not of itself; returns their answers. */
    suspend fun tvArmingCommand(arm: Boolean, target: String): String = coroutineScope {
        peers.value.filter { it.member.role == "STATION" && (target == "all" || target == it.member.id) }.map { peer ->
            async { ArmingFeedback.format(peer.member.name, arm, runCatching { armingCommandPacket(peer, arm) }.getOrNull() ?: "not reachable") }
        }.awaitAll().joinToString("; ").ifBlank { "No stations found" }
    }

    // Updates
    /** "Check for updates": the release manifest of this website build, told on screen and spoken. */
    val appUpdates = VoiceUpdates(EngineUpdateBackend(UpdateManager(context), this), scope, 177, "0.4.144",
        { status.value = it }, { speakVisionAnswer(it) }, UpdateTransport::errorMessage, Distribution.website)

    // Pro features
    private val experimental = context.getSharedPreferences("experimental", Context.MODE_PRIVATE)
    private val experimentalState = MutableStateFlow(ReleaseExperience.current.aiEnabled(experimental.getBoolean("ai-vision", false)))
    /** Vision and camera questions: the saved switch, as far as this edition allows them. */
    val experimentalAi: StateFlow<Boolean> = experimentalState
    val geofenceTesting = MutableStateFlow(false)
    val localHub = LocalHubProvider(this)
    val householdAi = HouseholdAi(this)
    internal val visionQuestions = VisionQuestions(this)
    /** Finds a desktop server on the Wi-Fi; start and stop follow the engine's (developer builds only). */
    val desktop = DesktopDiscovery(context, scope, diagnostics)

    fun setExperimentalAi(enabled: Boolean) {
        experimental.edit().putBoolean("ai-vision", enabled).apply()
        experimentalState.value = ReleaseExperience.current.aiEnabled(enabled)
        VisionSharing.changed(context)
    }

    private companion object {
        const val SERVICE = "_garrizo._tcp."
    }
}
