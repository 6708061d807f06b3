/*
 * Supplies everything a conversation needs from its surroundings: a coroutine scope, the local
 * member, the intercom floor, audio hardware and reservation, and status, event and notification
 * callbacks. Methods with bodies are optional and do nothing or return defaults.
 */
package home.garrizo

import kotlinx.coroutines.CoroutineScope

import org.json.JSONException

internal interface ConversationHost {
    val scope: CoroutineScope
    val self: Member
    val floor: IntercomFloor
    fun status(text: String)
    fun permission(): Boolean
    fun hardware(interrupted: () -> Unit): DuplexAudio
    fun reserveAudio(): Long?
    fun releaseAudio(token: Long)
    fun controlAudio(pcm: ByteArray) = Unit
    fun networkHint(): CallNetworkHint = CallNetworkHint()
    @Throws(JSONException::class)
    fun callQuality(snapshot: CallQualitySnapshot) = Unit
    fun udpAudioEnabled(): Boolean = false
    fun detailedAudioDiagnostics(): Boolean = false
    fun incomingNotification(name: String)
    fun ring(incoming: Boolean?) = Unit
    fun clearNotification()
    fun event(name: String, detail: String = "")
}
