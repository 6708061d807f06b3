/*
 * Routes Vision image questions either to this device's own model or to a trusted household peer
 * that has advertised a ready model. It also answers such requests from peers. Each device
 * publishes its readiness through advertisement, and learn records the readiness that peers report
 * in their hello packets. host then picks among the online peers. An outgoing request occupies the
 * single outgoing slot while a watchdog polls it, and cancel clears that slot and bumps generation
 * so any request in flight is abandoned. Incoming requests run one at a time through the hosted
 * slot. Every change bumps revision so observers can refresh.
 */
package home.garrizo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object VisionSharing {
    data class Capability(val model: String)
    /**
     * Keeps the request id, peer and open wire together, so cancel can close the wire and send the
     * matching VISION_CANCEL to the same peer.
     */
    private data class Active(val id: String, val peer: Peer, val wire: Wire)
    /**
     * Records the sender's member id so that only the sender can cancel its own hosted request.
     */
    private data class Hosted(val id: String, val sender: String)
    /**
     * Keyed by member id and filled only by learn; a peer with no entry is never offered as a
     * host.
     */
    private val capabilities = ConcurrentHashMap<String, Capability>()
    val revision = MutableStateFlow(0L)
    private val outgoing = AtomicReference<Active?>()
    /**
     * Every cancel increments this, and analyse compares it with the value read at start before
     * sending anything.
     */
    private val generation = AtomicLong()
    private val hosted = AtomicReference<Hosted?>()
    private fun prefs(c: Context) = c.getSharedPreferences("vision-provider", Context.MODE_PRIVATE)

    fun mode(c: Context) = prefs(c).getString("mode", "auto")!!
    fun mode(c: Context, value: String) {
        // Only the three fixed modes or a "peer:" value are accepted; anything else throws before
        // the preference is written.
        require(value in setOf("auto", "phone", "household") || value.startsWith("peer:"))
        // Cancelling first stops a request started under the old mode from running on against the
        // previous host.
        cancel(c); prefs(c).edit().putString("mode", value).apply(); revision.value++
    }
    fun sharing(c: Context) = prefs(c).getBoolean("share", true)
    fun sharing(c: Context, value: Boolean) {
        prefs(c).edit().putBoolean("share", value).apply()
        // Turning sharing off also stops any inference running here, including one being served to
        // a peer.
        if (!value) PhoneVisionInference.cancel()
        changed(c)
    }
    fun hosting(c: Context) =
        Edition.allows(home.garrizo.Capability.VISION) && c.getSharedPreferences("experimental", Context.MODE_PRIVATE).getBoolean("ai-vision", false) && sharing(c) && PhoneVisionModels.selected(c)?.checked == true
    /**
     * Peers accept this only with protocol 1, ready true and a model of 1 to 100 characters, so a
     * device with no selected model sends an empty name and is ignored.
     */
    fun advertisement(c: Context): JSONObject {
        val engine = (c.applicationContext as GarrizoApp).engine
        val model = PhoneVisionModels.selected(c)
        return JSONObject()
            .put("protocol", 1)
            .put("ready", engine.experimentalAi.value && sharing(c) && model?.checked == true)
            .put("model", (model?.name ?: "").take(100))
    }
    fun learn(remote: Member, hello: JSONObject) {
        val vision = hello.optJSONObject("vision")
        val value = vision
            ?.takeIf { it.optInt("protocol") == 1 && it.optBoolean("ready") && it.optString("model").length in 1..100 }
            ?.let { Capability(it.getString("model")) }
        // A hello without a valid vision block removes the peer, so a host that stops sharing
        // drops out on its next hello.
        if (value == null) capabilities.remove(remote.id) else capabilities[remote.id] = value
        revision.value++
    }
    /**
     * Sorting by member id gives choose the same order on every call.
     */
    fun hosts(c: Context): List<Pair<Peer, String>> {
        val engine = (c.applicationContext as GarrizoApp).engine
        return engine.peers.value
            .filter { engine.store.trusted(it.member) && it.online(System.currentTimeMillis()) && capabilities.containsKey(it.member.id) }
            .sortedBy { it.member.id }
            .map { it to capabilities.getValue(it.member.id).model }
    }
    fun local(c: Context) = VisionShareProtocol.local(mode(c), PhoneVisionModels.selected(c) != null)
    fun host(c: Context): Peer? {
        if (local(c)) return null
        val hosts = hosts(c)
        val chosen = VisionShareProtocol.choose(mode(c), hosts.map { it.first.member.id })
        return hosts.firstOrNull { it.first.member.id == chosen }?.first
    }
    fun available(c: Context) = if (local(c)) PhoneVisionModels.selected(c) != null else host(c) != null
    fun status(c: Context) = when {
        local(c) -> PhoneVisionModels.selected(c)?.let { "This device · ${it.name}" } ?: "Choose a Vision model for this device"
        else -> host(c)?.let { "Shared Vision · ${it.member.name} · ${capabilities[it.member.id]?.model}" }
            ?: if (mode(c) == "auto") "No shared Vision host available. Enable Vision and model sharing on a household phone with a tested model."
            else "Selected Vision host unavailable; reconnect it or choose Automatic."
    }

    /**
     * The generation bump and inference cancel run even when no outgoing request exists.
     * Cancelling the remote request needs a fresh connection because the original wire has just
     * been closed, and any failure there is ignored.
     */
    fun cancel(c: Context) {
        generation.incrementAndGet()
        PhoneVisionInference.cancel()
        val active = outgoing.getAndSet(null) ?: return
        runCatching { active.wire.close() }
        val engine = (c.applicationContext as GarrizoApp).engine
        engine.scope.launchVisionCancel { runCatching { engine.connectHomePeer(active.peer).use { wire -> wire.send(JSONObject().put("kind", "VISION_CANCEL").put("id", active.id)); wire.receive(2048) } } }
    }

    fun analyse(c: Context, image: ByteArray, question: String): JSONObject {
        val engine = (c.applicationContext as GarrizoApp).engine
        check(engine.experimentalAi.value && (c.applicationContext as GarrizoApp).appInUse) { "Vision requires a visible foreground camera session" }
        if (local(c)) return PhoneVisionInference.analyse(c, image, question)
        val peer = host(c) ?: error(status(c))
        // These limits apply only to the shared path, because local requests have already returned
        // above.
        require(question.isNotBlank() && question.length <= 1000)
        val startedGeneration = generation.get()
        val startedAt = SystemClock.elapsedRealtime()
        val timeoutMs = VisionInferenceSettings.millis(c)
        val prepared = PhoneVisionInference.prepareImage(image); val id = Crypto.id()
        val wire = engine.connectHomePeer(peer); val active = Active(id, peer, wire)
        // Only one outgoing request may run. On a clash, the wire just opened is closed inside the
        // message lambda before the exception is thrown.
        check(outgoing.compareAndSet(null, active)) { wire.close(); "Another Vision request is running" }
        // Cancels the remote request once it times out or the camera session or audio becomes busy.
        val watchdog = engine.scope.launch {
            // The loop ends by itself once the finally block or cancel clears or replaces the
            // slot.
            while (isActive && outgoing.get() == active) {
                delay(250)
                if (outgoing.get() == active && (VisionLimits.expired(startedAt, SystemClock.elapsedRealtime(), timeoutMs) ||
                    !engine.experimentalAi.value || !(c.applicationContext as GarrizoApp).appInUse ||
                    engine.conversations.state.value != null || engine.floor.state.value.phase != IntercomPhase.IDLE ||
                    engine.diagnostics.state.value.capture || engine.diagnostics.state.value.playback)) {
                    cancel(c); break
                }
            }
        }
        return try {
            try {
                check(generation.get() == startedGeneration && engine.experimentalAi.value && (c.applicationContext as GarrizoApp).appInUse &&
                    engine.conversations.state.value == null && engine.floor.state.value.phase == IntercomPhase.IDLE) { "Camera session stopped or intercom active" }
                // The socket waits 2 seconds longer than the request timeout, for example 62000 ms
                // for 60000, so the host has time to report its own timeout first.
                wire.socket.soTimeout = (timeoutMs + 2_000).toInt()
                wire.send(JSONObject().put("kind", "VISION_ANALYSE").put("id", id).put("image", Crypto.b64(prepared)).put("question", question).put("timeout_ms", timeoutMs))
                val response = wire.receive(32 * 1024)
                require(response.optString("kind") == "VISION_RESULT" && response.optString("id") == id) { "Invalid Vision response" }
                check(response.optBoolean("success")) { response.optString("detail", "Shared Vision unavailable").take(200) }
                // If cancel ran while waiting for the reply, outgoing no longer holds this request
                // and the answer is thrown away.
                check(outgoing.get() == active && engine.experimentalAi.value && (c.applicationContext as GarrizoApp).appInUse) { "Camera session stopped; answer discarded" }
                response.put("provider", "household").put("host", peer.member.name).put("host_id", peer.member.id)
            } catch (fail: Exception) {
                // Any failure after the deadline is reported as a timeout. For example, with
                // timeoutMs 90000 the message says 90 seconds.
                if (VisionLimits.expired(startedAt, SystemClock.elapsedRealtime(), timeoutMs)) {
                    error("Vision timed out after ${timeoutMs / 1000} seconds; increase the timeout in Vision settings or try a smaller model")
                }; throw fail
            }
        } finally { watchdog.cancel(); outgoing.compareAndSet(active, null); wire.close() }
    }

    fun serve(engine: Engine, remote: Member, packet: JSONObject): JSONObject {
        // A malformed id throws before the try, so the caller gets an exception instead of a
        // VISION_RESULT.
        val parsedId = packet.getString("id").also { UUID.fromString(it) }
        val result = JSONObject().put("kind", "VISION_RESULT").put("id", parsedId)
        val hostedRequest = Hosted(parsedId, remote.id)
        return try {
            require(engine.store.trusted(remote)) { "Untrusted Vision requester" }
            check(advertisement(engine.context).optBoolean("ready")) { "Vision sharing is unavailable on this device" }
            val request = VisionShareProtocol.parse(packet)
            // The trust and readiness checks run before the slot is claimed, so a rejected request
            // never blocks a valid one.
            check(hosted.compareAndSet(null, hostedRequest)) { "Vision host busy; try again shortly" }
            val answer = PhoneVisionInference.analyse(
                engine.context, request.image, request.question, true,
                packet.optLong("timeout_ms", 60_000).coerceIn(5_000, 180_000)
            ) { hosted.get() == hostedRequest && sharing(engine.context) && engine.store.trusted(remote) }
            answer.keys().forEach { result.put(it, answer.get(it)) }
            result.put("host", engine.store.name)
        } catch (fail: Exception) {
            // Failures go back to the peer as a result with success false instead of an exception,
            // and the detail is capped at 200 characters.
            result.put("success", false).put("detail", (fail.message ?: "").take(200))
        } finally { hosted.compareAndSet(hostedRequest, null) }
    }

    fun cancelHosted(remote: Member, id: String) {
        val current = hosted.get()
        // The cancel takes effect only if both the id and the sender match and the slot is still
        // held at the moment of the swap.
        if (current?.id == id && current.sender == remote.id && hosted.compareAndSet(current, null)) PhoneVisionInference.cancel()
    }
    /**
     * The availability refresh is posted to the main looper, so this may be called from any
     * thread.
     */
    fun changed(c: Context) { revision.value++; Handler(Looper.getMainLooper()).post { (c.applicationContext as GarrizoApp).refreshHomeAvailability() } }
}

internal fun CoroutineScope.launchVisionCancel(block: () -> Unit): Job =
    launch(Dispatchers.IO) { block() }
