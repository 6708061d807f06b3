/*
 * Runs a household chat: it signs outgoing messages and queues them in a local store, one job per
 * recipient device, and checks and stores incoming ones. The tick method delivers queued jobs to
 * trusted peers that are online, one tick at a time. It records receipts from their
 * acknowledgements, then pulls group history from a few peers. Every store change is followed by
 * refresh, which recomputes unread counts and bumps revision so observers reload. New incoming
 * messages raise a notification unless their conversation is the one on screen.
 */
package home.garrizo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class HouseholdChat(private val engine: Engine) {
  val db = ChatStore(engine.context)
  /**
   * revision carries no meaning beyond changing, so collectors reload even when unread counts stay
   * equal.
   */
  val revision = MutableStateFlow(0L); val unread = MutableStateFlow<Map<String, Int>>(emptyMap())
  /**
   * receive compares this with a message's conversation key to skip notifying for the open
   * conversation.
   */
  @Volatile var visible: String? = null
  private val prefs = engine.context.getSharedPreferences("household-chat", Context.MODE_PRIVATE)
  /**
   * syncAt keeps the last history-sync attempt per endpoint id. The delivery mutex keeps two ticks
   * from working through the same jobs at once.
   */
  private val syncAt = ConcurrentHashMap<String, Long>(); private val delivery = Mutex()
  init { refresh() }
  var sounds: Boolean
    get() = prefs.getBoolean("sounds", true)
    set(v) { prefs.edit().putBoolean("sounds", v).apply() }
  var announcements: Boolean
    get() = prefs.getBoolean("announcements", false)
    set(v) { prefs.edit().putBoolean("announcements", v).apply() }
  /**
   * Runs asynchronously, so callers return before counts are updated.
   */
  fun refresh() { engine.scope.launch { unread.value = db.unread(engine.store.root); revision.value++ } }

  suspend fun send(conversation: String, text: String, announcement: Boolean = false): String = withContext(Dispatchers.IO) {
    val home = engine.household(); require(home.id.isNotBlank())
    // Conversation keys are "household" or "peer:<id>", so "peer:abc" targets "abc".
    val target = if (conversation == "household") "household" else conversation.removePrefix("peer:")
    require(target == "household" || HouseholdModel.names(home).any { (it.destination as? Destination.Person)?.id == target || (it.destination as? Destination.Station)?.id == target }) { "Choose a paired household device" }
    // Recipients are endpoint ids other than this device: every endpoint for household, or the
    // target participant's endpoints. A household of three endpoints including self yields "queued
    // for 2 devices".
    val recipients = home.endpoints.filter { it.id != engine.store.self.id && (target == "household" || it.participantId == target) }.map { it.id }.toSet()
    require(recipients.isNotEmpty()) { "No paired recipients" }; require(text.isNotBlank() && text.length <= 4000)
    val base = ChatEnvelope(Crypto.id(), home.id, engine.store.self, target, text.trim(), System.currentTimeMillis(), announcement)
    // The signature covers the canonical form of the unsigned envelope, so it is attached
    // afterwards through copy.
    val signed = base.copy(signature = Crypto.sign(engine.store.privateKey, base.canonical()))
    db.send(signed, engine.store.self.participantId, recipients); refresh(); engine.scope.launch { tick() }
    "Message queued for ${recipients.size} device${if (recipients.size == 1) "" else "s"}."
  }

  /**
   * Dropping the sync timestamp lets the next tick pull history from this endpoint right away.
   */
  fun reconnect(endpoint: String) { db.reconnect(engine.store.root, endpoint); syncAt.remove(endpoint) }
  fun receive(message: ChatEnvelope, remote: Member? = null, history: Boolean = false): String {
    message.validate(engine.store.root, engine.store.self.participantId, engine.store::trusted, remote)
    // Notifies only when the store reports a newly stored message, so a duplicate never notifies
    // twice. History imports and this participant's own messages never notify.
    if (db.receive(message, engine.store.self.participantId)) {
      refresh(); if (!history && message.sender.participantId != engine.store.self.participantId && visible != message.conversation(engine.store.self.participantId)) notify(message)
    }; return db.receivedState(message.home, message.id)
  }

  /**
   * UUID.fromString throws on a malformed id before the store is touched.
   */
  fun readReceipt(id: String, remote: Member) { UUID.fromString(id); db.receipt(engine.store.root, id, remote.id, "READ"); refresh() }
  fun markRead(rows: List<ChatRow>) { engine.scope.launch { db.markRead(engine.store.root, rows.filter { it.incoming && !it.read }.map { it.envelope.id }); refresh() } }
  fun delete(id: String) { engine.scope.launch { db.delete(engine.store.root, id); refresh() } }
  fun clear(conversation: String) { engine.scope.launch { db.clear(engine.store.root, conversation); refresh() } }
  @Throws(JSONException::class)
  fun syncPacket(): JSONObject { val out = JSONArray(); var bytes = 0
    // Walks history in reverse order, keeping a running total of serialized bytes, and stops at
    // the first item that passes 256000. Three 100000-byte items keep the first two, since the
    // third reaches 300000.
    for (envelope in db.groupHistory(engine.store.root).asReversed()) { val item = envelope.json(); bytes += item.toString().toByteArray().size; if (bytes <= 256_000) out.put(item) else break }
    return JSONObject().put("kind", "CHAT_HISTORY").put("messages", out)
  }

  suspend fun tick(): Unit = delivery.withLock {
    // While a conversation or intercom floor is active, jobs stay queued until a later tick.
    if (engine.store.root.isBlank() || engine.conversations.state.value != null || engine.floor.state.value.phase != IntercomPhase.IDLE) return
    val now = System.currentTimeMillis(); val peers = engine.peers.value.filter { engine.store.trusted(it.member) }
    for (job in db.jobs(engine.store.root, now)) {
      // A job whose endpoint is not an online trusted peer is deferred and skipped.
      val peer = peers.firstOrNull { it.member.id == job.endpoint && it.online(now) } ?: { db.defer(engine.store.root, job); null }() ?: continue
      // The attempt is recorded before connecting. Any failure in the exchange is logged as a
      // retry event, and the loop moves on.
      db.attempt(engine.store.root, job); try { engine.connectHomePeer(peer).use { wire ->
        if (job.kind == "MESSAGE") {
          // If the envelope is gone, the job is completed without sending.
          val env = db.envelope(engine.store.root, job.id) ?: return@use db.completed(engine.store.root, job)
          wire.send(JSONObject().put("kind", "CHAT_MESSAGE").put("message", env.json())); db.receipt(engine.store.root, job.id, job.endpoint, "SENT")
          // The ack must echo the job id with DELIVERED or READ. Otherwise require throws, and the
          // job keeps only the SENT receipt.
          val ack = wire.receive(2_000); require(ack.getString("kind") == "CHAT_ACK" && ack.getString("id") == job.id && ack.getString("state") in setOf("DELIVERED", "READ"))
          db.receipt(engine.store.root, job.id, job.endpoint, ack.getString("state"))
        } else { wire.send(JSONObject().put("kind", "CHAT_READ").put("id", job.id)); val ack = wire.receive(2_000); require(ack.getString("kind") == "CHAT_READ_ACK" && ack.getString("id") == job.id); db.completed(engine.store.root, job) }
      } } catch (e: Exception) { engine.diagnostics.event("CHAT_DELIVERY_RETRY", e.javaClass.simpleName) }
    }
    // Takes at most two online peers unsynced for 60000 ms. The timestamp is set before
    // connecting, so a failed sync waits a minute too.
    peers.filter { it.online(now) && now - (syncAt[it.member.id] ?: 0L) >= 60_000 }.take(2).forEach { peer -> syncAt[peer.member.id] = now
      runCatching { engine.connectHomePeer(peer).use { wire -> wire.send(JSONObject().put("kind", "CHAT_SYNC")); val reply = wire.receive(512_000)
        // A reply over 100 messages is rejected whole. Each entry must target the household, and a
        // single entry failing receive is ignored.
        require(reply.getString("kind") == "CHAT_HISTORY"); val arr = reply.getJSONArray("messages"); require(arr.length() <= 100); repeat(arr.length()) {
          val envelope = ChatEnvelope.parse(arr.getJSONObject(it)); require(envelope.target == "household"); runCatching { receive(envelope, null, true) }
        } } }
    }
    refresh()
  }

  fun open(context: Context, conversation: String) = context.startActivity(Intent(context, ChatActivity::class.java).putExtra("conversation", conversation))
  private fun notify(message: ChatEnvelope) {
    // Post silently while sounds are off or another household audio session is active.
    val urgent = engine.conversations.state.value != null || engine.floor.state.value.phase != IntercomPhase.IDLE || engine.audio.playing.get() || engine.audio.recording.get() || engine.commandRuntime.voice.listening || engine.localVoiceSpeaking
    // urgent forces the silent channel even when sounds are on.
    val quiet = !sounds || urgent
    val channelId = if (quiet) "chat-silent" else "chat-messages"
    val manager = engine.context.getSystemService(NotificationManager::class.java)
    // Android fixes a channel's sound and vibration once created, hence two channel ids.
    val channel = NotificationChannel(channelId, if (quiet) "Quiet chat messages" else "Chat messages", NotificationManager.IMPORTANCE_DEFAULT)
    channel.enableVibration(!quiet); if (quiet) channel.setSound(null, null); manager.createNotificationChannel(channel)
    val conversation = message.conversation(engine.store.self.participantId)
    // Conversation-derived request code and data Uri keep one PendingIntent per conversation.
    // FLAG_UPDATE_CURRENT refreshes its extra.
    val activity = PendingIntent.getActivity(engine.context, conversation.hashCode(), Intent(engine.context, ChatActivity::class.java).putExtra("conversation", conversation).setData(Uri.parse("garrizo-chat://${Uri.encode(conversation)}")), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    // The per-conversation tag and id make a newer message replace that conversation's previous
    // notification. Posting failures are swallowed.
    runCatching { manager.notify("chat:$conversation", conversation.hashCode(), Notification.Builder(engine.context, channelId).setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("${message.sender.name}${if (message.target == "household") " · Household" else ""}").setContentText(message.text.take(160)).setContentIntent(activity).setAutoCancel(true).setGroup("household-chat").setOnlyAlertOnce(false).build()) }
  }
}
