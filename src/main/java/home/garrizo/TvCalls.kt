/*
 * Connects a TV that receives a call with a companion phone whose microphone feeds the TV, and
 * runs both ends of that link. On the TV, start shows the popup as the conversation state changes,
 * and offer connects to the chosen personal peer and sends an invite. It then reads ready and
 * audio frames into a microphone queue that speaker plays from, while answerTv asks the phone to
 * start. On the phone, incoming shows a notification, waits up to 30 seconds for an answer, then
 * streams numbered PCM frames until the TV ends. Every packet carries the conversation id, which
 * validate checks, and clearing tvId in endTvLink makes the TV job stop and skip its own cleanup.
 */
package home.garrizo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONException
import org.json.JSONObject

class TvCalls(internal val engine: Engine) {
    internal val context get() = engine.context
    /**
     * Stores the chosen companion under "companion" and per-TV auto-answer permission under
     * "allow:<tv id>".
     */
    internal val prefs = context.getSharedPreferences("tv-calls", Context.MODE_PRIVATE)
    val phoneCall = MutableStateFlow<CompanionCall?>(null)
    val message = MutableStateFlow("")
    private var monitor: Job? = null
    private var tvJob: Job? = null
    /**
     * The TV fields are volatile because main-thread calls and engine scope coroutines both read
     * and write them.
     */
    @Volatile private var tvWire: Wire? = null
    @Volatile private var queue: TvMicrophoneQueue? = null
    /**
     * Conversation id of the live TV link, or null when there is none; the receive loop and its
     * cleanup compare against it to know whether they are still current.
     */
    @Volatile private var tvId: String? = null
    /**
     * Phone-side state that incoming sets and clears, so answerPhone and end can reach the call in
     * progress.
     */
    @Volatile internal var phoneAnswer: CompletableDeferred<Boolean>? = null
    @Volatile internal var phoneWire: Wire? = null
    private val popupLazy = lazy { TvCallPopup(engine) }
    internal val popup get() = popupLazy.value
    val television get() = context.getSystemService(UiModeManager::class.java).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    /**
     * A blank value means no companion has been chosen yet.
     */
    var companionId: String
        get() = prefs.getString("companion", "").orEmpty()
        set(value) = prefs.edit().putString("companion", value).apply()

    /**
     * Returns a peer only if it is the chosen personal device and has a host and a positive port.
     * With two personal devices and no choice made, this returns null.
     */
    private fun peer(): Peer? {
        val personal = engine.peers.value.filter { it.member.role == "PERSONAL" }
        // A single personal device becomes the companion automatically
        if (companionId.isBlank() && personal.size == 1) companionId = personal.single().member.id
        return personal.firstOrNull { it.member.id == companionId && it.host.isNotBlank() && it.port > 0 }
    }
    fun start() {
        // Calling start again while the monitor runs does nothing.
        if (monitor?.isActive == true) return
        monitor = engine.scope.launch(Dispatchers.Main) {
            // On a TV every state change updates the popup, and a null state, meaning the call is
            // gone, tears down the companion link.
            engine.conversations.state.collect { call ->
                if (television) { popup.show(call); if (call == null) endTvLink() }
            }
        }
    }
    fun offer() {
        if (!television) return
        val call = engine.conversations.state.value ?: return
        // Only ringing incoming calls qualify, and only once per conversation, so a repeated offer
        // for the same id returns.
        if (call.state != "INCOMING" || tvId == call.conversationId) return
        val phone = peer() ?: run {
            message.value = "Choose an available companion phone in TV settings."
            return
        }
        // tvId is set before the job launches, so a second offer is rejected even before the
        // connection finishes.
        tvId = call.conversationId
        queue = TvMicrophoneQueue()
        message.value = "Answer on ${phone.member.name} or this TV"
        tvJob = engine.scope.launch {
            try {
                engine.connectHomePeer(phone).use { wire ->
                    tvWire = wire
                    // The 35 second read timeout while ringing covers the phone's 30 second answer
                    // wait, and pings arrive every 2 seconds.
                    wire.socket.soTimeout = 35_000
                    wire.send(packet("TV_MIC_INVITE", call.conversationId).put("caller", call.remoteName))
                    // Keeps the companion link alive while the call rings
                    val ping = launch { while (isActive) { delay(2_000); wire.send(packet("TV_MIC_PING", call.conversationId)) } }
                    try {
                        var sequence = -1L
                        var opened = false
                        // The loop also stops when tvId changes, for example when endTvLink sets
                        // it to null.
                        while (isActive && tvId == call.conversationId) {
                            val input = wire.receive(8192)
                            // A frame for another call or with a foreign kind throws. The catch
                            // below reports it, and the finally ends the call.
                            validate(input, call.conversationId)
                            when (input.getString("kind")) {
                                "TV_MIC_NEEDS_PHONE" -> message.value = "Open the call on ${phone.member.name} to enable its microphone."
                                "TV_MIC_READY" -> {
                                    // READY is accepted once; a second one fails the link.
                                    require(!opened)
                                    opened = true
                                    // Once audio flows, a 10 second read timeout fails the link if
                                    // the phone stalls.
                                    wire.socket.soTimeout = 10_000
                                    message.value = "${phone.member.name} microphone · TV speakers"
                                    engine.answerIncoming(true)
                                }
                                "TV_MIC_AUDIO" -> {
                                    require(opened)
                                    // Sequence numbers must strictly rise. Starting at -1 lets the
                                    // phone's first frame, 0, pass, while a repeated or
                                    // out-of-order frame ends the link.
                                    val value = input.getLong("sequence"); require(value > sequence)
                                    sequence = value
                                    queue?.offer(Crypto.un64(input.getString("pcm")))
                                }
                                "TV_MIC_END" -> break
                                else -> error("Unexpected companion frame")
                            }
                        }
                    } finally { ping.cancel() }
                }
            } catch (error: Exception) {
                // When endTvLink closed the wire, the resulting error is not reported because tvId
                // no longer matches.
                if (tvId == call.conversationId) {
                    message.value = "Companion microphone unavailable: ${error.javaClass.simpleName}"
                    engine.diagnostics.event("TV_CALL_LINK_FAILED", error.javaClass.simpleName)
                }
            } finally {
                // Runs only if this link is still current, as after TV_MIC_END or a failure, and
                // then ends the conversation.
                if (tvId == call.conversationId) {
                    queue?.close(); engine.conversations.end(); tvWire = null
                }
            }
        }
    }
    fun answerTv(accept: Boolean) {
        // Declining rejects the call and tears down the companion link.
        if (!accept) { engine.answerIncoming(false); endTvLink(); return }
        val call = tvId ?: run { message.value = "Companion microphone unavailable."; return }
        val wire = tvWire ?: run { message.value = "Connecting companion phone; try again shortly."; return }
        // The phone answers this START by itself only if it allows this TV; otherwise it replies
        // TV_MIC_NEEDS_PHONE.
        engine.scope.launch { runCatching { wire.send(packet("TV_MIC_START", call)) }.onFailure { message.value = "Companion disconnected." } }
    }
    /**
     * Throws unless an offer has created the microphone queue.
     */
    fun speaker(interrupted: () -> Unit): DuplexAudio = TvCallSpeaker(context, queue ?: error("Companion unavailable"), interrupted)
    /**
     * On a TV this ends the conversation and link; on either device it closes the phone wire,
     * which ends the reader in incoming.
     */
    fun end() {
        if (television) { engine.conversations.end(); endTvLink() }
        phoneWire?.let { runCatching { it.close() } }
    }
    /**
     * tvId is cleared first so the running job's loop and cleanup see that the link is no longer
     * current.
     */
    internal fun endTvLink() { tvId = null; queue?.close(); queue = null; tvWire?.let { runCatching { it.close() } }; tvWire = null; tvJob?.cancel(); tvJob = null }
    fun remoteAllowed(tv: String) = prefs.getBoolean("allow:$tv", false)
    fun allowRemote(tv: String, value: Boolean) {
        prefs.edit().putBoolean("allow:$tv", value).apply()
        // Allowing a TV also sets background availability to ALWAYS so the phone stays reachable.
        if (value) { engine.store.backgroundAvailability = "ALWAYS"; (context.applicationContext as GarrizoApp).refreshHomeAvailability() }
    }
    /**
     * Stale ids are ignored. Completing an already completed answer has no effect.
     */
    fun answerPhone(id: String, accept: Boolean, allowRemote: Boolean = false) {
        val call = phoneCall.value ?: return
        if (call.id != id) return
        if (allowRemote && accept) this.allowRemote(call.tvId, true)
        phoneAnswer?.complete(accept)
        // Closing the wire makes the reader's receive fail, so its finally runs and cleanup
        // follows.
        if (!accept) phoneWire?.close()
    }
    /**
     * The coroutineScope ties the reader and sender to this call, so neither outlives it.
     */
    suspend fun incoming(wire: Wire, invite: JSONObject) {
        coroutineScope {
            val id = invite.getString("call")
            val call = CompanionCall(id = id, tvId = wire.remote.id, tvName = wire.remote.name, caller = invite.optString("caller"), connected = false)
            val answer = CompletableDeferred<Boolean>()
            var mic: PhoneCallMicrophone? = null
            var sender: Job? = null
            phoneAnswer = answer
            phoneWire = wire
            phoneCall.value = call
            // Control frames from the TV; a start only answers on its own when this TV is allowed
            val read = launch(Dispatchers.IO) {
                try {
                    while (isActive) {
                        val event = wire.receive(4096)
                        validate(event, id)
                        when (event.getString("kind")) {
                            "TV_MIC_PING" -> Unit
                            "TV_MIC_END" -> break
                            "TV_MIC_START" -> {
                                // With "allow:<tv id>" set to true, START answers at once;
                                // otherwise the user must answer on the phone.
                                if (prefs.getBoolean("allow:${call.tvId}", false)) answer.complete(true)
                                else wire.send(packet("TV_MIC_NEEDS_PHONE", id))
                            }
                            else -> error("Unexpected companion control")
                        }
                    }
                } finally {
                    // The finally completes the answer as declined if none was given and
                    // interrupts the microphone so the sender's read returns.
                    answer.complete(false)
                    mic?.interrupt()
                    wire.close()
                }
            }
            try {
                notifyPhone(call)
                // A 30 second timeout gives null, which is handled like a decline.
                if (withTimeoutOrNull(30_000L) { answer.await() } == true) {
                    withContext(Dispatchers.Main) { HomeService.prepareConversation(context) }
                    val input = PhoneCallMicrophone(context).also { mic = it; it.start() }
                    wire.send(packet("TV_MIC_READY", id))
                    val connected = call.copy(connected = true)
                    phoneCall.value = connected
                    notifyPhone(connected)
                    // Streams this phone's microphone to the TV
                    sender = launch(Dispatchers.IO) {
                        try {
                            // Starts at 0 to match the TV, which expects each number above the
                            // last, starting from -1.
                            var sequence = 0L
                            while (isActive) {
                                val pcm = input.read()
                                wire.send(packet("TV_MIC_AUDIO", id)
                                    .put("sequence", sequence).put("pcm", Crypto.b64(pcm)))
                                sequence++
                            }
                        } finally {
                            wire.close()
                            input.interrupt()
                        }
                    }
                    // The call lasts until the reader ends on END or an error, or for at most two
                    // hours (7,200,000 ms).
                    withTimeoutOrNull(7_200_000L) { read.join() }
                }
            } finally {
                // NonCancellable lets the cleanup finish even when incoming itself is being
                // cancelled.
                withContext(NonCancellable) {
                    sender?.cancelAndJoin()
                    read.cancelAndJoin()
                    mic?.close()
                }
                phoneCall.value = null
                phoneAnswer = null
                phoneWire = null
                // Removes the notification that notifyPhone posts under the same id, 52.
                context.getSystemService(NotificationManager::class.java).cancel(52)
            }
        }
    }
    internal fun notifyPhone(call: CompanionCall) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists has no effect, so this can run for every update.
        manager.createNotificationChannel(NotificationChannel("tv-calls", "TV calls", NotificationManager.IMPORTANCE_HIGH))
        // The request code name.hashCode() keeps each action's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite one action's extras with another's.
        fun action(name: String) = PendingIntent.getActivity(context, name.hashCode(),
            Intent(context, CompanionCallActivity::class.java).putExtra("call", call.id).putExtra("action", name),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = Notification.Builder(context, "tv-calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(if (call.connected) "TV call · ${call.tvName}" else "${call.caller} is calling ${call.tvName}")
            .setContentText(if (call.connected) "Your microphone is on; sound plays on TV" else "Answer using this phone's microphone and TV speakers")
            .setContentIntent(action("open"))
            .setOngoing(call.connected)
            .setTimeoutAfter(if (call.connected) 7_200_000L else 30_000L)
        if (call.connected) {
            builder.addAction(Notification.Action.Builder(null, "End", action("end")).build())
        } else {
            builder.addAction(Notification.Action.Builder(null, "Answer", action("answer")).build())
            builder.addAction(Notification.Action.Builder(null, "Decline", action("decline")).build())
        }
        val notification = builder.build()
        // A failed notify is swallowed so it cannot abort the call.
        runCatching { manager.notify(52, notification) }
    }
    companion object {
        fun packet(kind: String, id: String) = JSONObject().put("kind", kind).put("call", id)
        @Throws(JSONException::class)
        fun validate(frame: JSONObject, id: String) {
            // Throws IllegalArgumentException on a mismatch, and JSONException when "call" or
            // "kind" is missing.
            require(frame.getString("call") == id && frame.getString("kind").startsWith("TV_MIC_"))
        }
    }
}
