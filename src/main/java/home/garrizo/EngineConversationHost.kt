/*
 * Implements ConversationHost by passing each request to the engine's floor, audio,
 * television-call, diagnostics and notification parts. The "call-quality" shared preferences carry
 * state between methods: networkHint stores the network summary, event stores the chosen
 * transport, and callQuality reads that transport back when it writes its summary. The token from
 * reserveAudio is the one releaseAudio passes to releaseCommand.
 */
package home.garrizo

import android.content.Context
import org.json.JSONObject

/**
 * Adapt [Engine] to [ConversationHost]: scope, floor, permissions, audio hardware, notifications,
 * status and call-quality reporting.
 */
internal class EngineConversationHost(private val engine: Engine) : ConversationHost {
    override val scope get() = engine.scope
    override val self get() = engine.store.self
    override val floor get() = engine.floor
    /**
     * Detailed diagnostics need telemetry enabled and a session other than "None".
     */
    override fun detailedAudioDiagnostics(): Boolean =
        engine.telemetry.state.value.enabled && engine.telemetry.state.value.session != "None"
    /**
     * The UDP setting defaults to true when it was never stored.
     */
    override fun udpAudioEnabled(): Boolean =
        VoiceTransportPreference.enabled(
            engine.context.getSharedPreferences("audio", Context.MODE_PRIVATE).getBoolean("udp-voice", true),
            engine.tvCalls.television,
        )
    /**
     * Every call also overwrites the stored "network" summary and logs it.
     */
    override fun networkHint(): CallNetworkHint =
        CallNetworkHint.read(engine.context, engine.store.root).also { hint ->
            engine.context.getSharedPreferences("call-quality", Context.MODE_PRIVATE)
                .edit()
                .putString("network", hint.summary())
                .apply()
            engine.diagnostics.event("CONVERSATION_NETWORK", hint.summary())
        }
    /**
     * On a television, the platform permission check is skipped.
     */
    override fun permission(): Boolean =
        engine.tvCalls.television || engine.audio.permission()
    /**
     * Returns null while armed or recording, so a conversation cannot take the audio; otherwise
     * vision speech is stopped first.
     */
    override fun reserveAudio(): Long? =
        if (!engine.arming.armed && !engine.arming.state.value.recording) {
            // Vision speech is stopped before the conversation reservation is taken.
            engine.stopVisionSpeech()
            engine.audio.reserveConversation()
        } else null
    override fun releaseAudio(token: Long) = engine.audio.releaseCommand(token)
    override fun hardware(interrupted: () -> Unit): DuplexAudio =
        if (engine.tvCalls.television) {
            engine.tvCalls.speaker(interrupted)
        } else {
            ConversationAudio(engine.context, engine.diagnostics, interrupted)
        }
    override fun status(text: String) { engine.status.value = text }
    override fun event(name: String, detail: String) {
        // Only the transport event is stored, and callQuality reads it back with "tcp" as the
        // default.
        if (name == "CONVERSATION_TRANSPORT") {
            engine.context.getSharedPreferences("call-quality", Context.MODE_PRIVATE)
                .edit().putString("transport", detail).apply()
        }
        engine.diagnostics.event(name, detail)
    }
    /**
     * Vision speech is stopped before the notification is posted and the television offer is made.
     */
    override fun incomingNotification(name: String) {
        engine.stopVisionSpeech()
        HomeService.notifyConversation(engine.context, name)
        engine.tvCalls.offer()
    }
    override fun clearNotification() = HomeService.clearConversationNotification(engine.context)
    override fun ring(incoming: Boolean?) = engine.callSignals.ring(incoming)
    override fun controlAudio(pcm: ByteArray) = engine.handsFree.offerConversation(pcm)
    override fun callQuality(snapshot: CallQualitySnapshot) {
        engine.lastCallQuality.value = snapshot
        val prefs = engine.context.getSharedPreferences("call-quality", Context.MODE_PRIVATE)
        val summary = JSONObject()
            .put("time", System.currentTimeMillis())
            .put("transport", prefs.getString("transport", "tcp"))
            .put("received", snapshot.receivedFrames)
            .put("sequenceGaps", snapshot.sequenceGaps)
            .put("transitDrops", snapshot.transitDrops)
            .put("excessMs", snapshot.maximumExcessTransitMs)
            .put("captureDrops", snapshot.captureDrops)
            .put("playbackStale", snapshot.playbackStaleDrops)
            .put("playbackOverflow", snapshot.playbackOverflowDrops)
            .put("underruns", snapshot.playback.underruns)
            .put("restarts", snapshot.playback.restarts)
            .put("blockedWrites", snapshot.playback.blockedWrites)
        // Only the latest summary is kept, because each call overwrites the one before.
        prefs.edit().putString("latest", summary.toString()).apply()
        // The log line carries a subset of the stored fields and leaves out stale drops and
        // blocked writes.
        engine.diagnostics.event(
            "CONVERSATION_QUALITY",
            "received=${snapshot.receivedFrames} gaps=${snapshot.sequenceGaps} " +
                "transitDrops=${snapshot.transitDrops} excessMs=${snapshot.maximumExcessTransitMs} " +
                "captureDrops=${snapshot.captureDrops} playbackOverflow=${snapshot.playbackOverflowDrops} " +
                "underruns=${snapshot.playback.underruns} restarts=${snapshot.playback.restarts}",
        )
    }
}
