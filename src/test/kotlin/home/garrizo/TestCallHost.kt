/*
 * A played device's part of a call in tests: a ConversationHost on the host's audio shadows, with
 * its own scope and floor, that keeps the statuses it is shown. Each test adds the device's identity.
 */
package home.garrizo

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal abstract class TestCallHost(private val context: Context) : ConversationHost {
    override val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    override val floor = IntercomFloor()
    val statuses = CopyOnWriteArrayList<String>()
    override fun status(text: String) { statuses += text }
    override fun permission() = true
    override fun hardware(interrupted: () -> Unit): DuplexAudio = ConversationAudio(context, AudioDiagnostics(), interrupted)
    override fun reserveAudio(): Long? = 1
    override fun releaseAudio(token: Long) = Unit
    override fun incomingNotification(name: String) = Unit
    override fun clearNotification() = Unit
    override fun event(name: String, detail: String) = Unit
}
