/*
 * Routes a spoken phrase to chat actions: it either completes a recent send that lacked a valid
 * target or parses the phrase with ChatWords, and returns false when the phrase is not a chat
 * command. Accepted phrases are handled in a coroutine on the engine scope, which reports unread
 * counts, reads the latest message aloud, or queues a reply or send. Two timestamped fields carry
 * state between calls. One is a send still waiting for a destination, honoured for 30 seconds; the
 * other is the last conversation used, which a reply may target for five minutes.
 */
package home.garrizo

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatVoice(private val engine: Engine) {
  /**
   * The SEND intent waiting for a destination, with the elapsed-realtime time it was stored.
   */
  private var pending: Pair<ChatIntent, Long>? = null
  /**
   * The last conversation read or sent to, with its time; REPLY falls back to it when no chat is
   * visible.
   */
  private var recent: Pair<String, Long>? = null

  fun remember(conversation: String) {
    // Elapsed realtime is monotonic, so wall-clock changes cannot stretch or shrink the 30-second
    // and five-minute windows.
    recent = conversation to SystemClock.elapsedRealtime()
  }

  private fun reply(s: String) {
    engine.status.value = s
    engine.speakVisionAnswer(s)
  }

  /**
   * A true result only means the phrase was taken; the outcome is reported later by speech and
   * status.
   */
  fun route(text: String): Boolean {
    val now = SystemClock.elapsedRealtime()
    val home = engine.household()
    // A recent send that lacked a valid target is completed when the new text names a destination.
    val continuation = pending?.takeIf {
      now - it.second < 30_000 &&
        HouseholdModel.named(home, text.trim()).destination != null
    }
    // A continuation keeps the stored message text and takes the whole new phrase as target, e.g.
    // a pending send of "hi" plus the answer "kitchen" becomes SEND to kitchen saying hi.
    val intent = continuation?.first?.copy(target = text.trim())
      ?: ChatWords.parse(text, home)
      ?: return false
    // Cleared before the work starts so an old pending send cannot capture a later answer; only
    // the unresolved-target branch sets it again.
    pending = null
    engine.scope.launch {
      try {
        if (intent.action == "UNREAD") {
          // Unread counts of all conversations are summed into one spoken total.
          val counts = engine.chat.db.unread(engine.store.root).values.sum()
          reply(
            if (counts == 0) "You have no new chat messages."
            else "You have $counts unread chat message${if (counts == 1) "" else "s"}."
          )
          return@launch
        }
        if (intent.action == "READ") {
          val message = engine.chat.db.latestIncoming(engine.store.root) ?: run {
            reply("You have no received chat messages.")
            return@launch
          }
          // Remembered so that a following "reply ..." goes to the conversation just read.
          remember(message.conversation)
          val spoken = "${message.envelope.sender.name}: ${message.envelope.text}"
          withContext(Dispatchers.Main) {
            engine.status.value = spoken
            // The message is marked read only when the prompt callback reports acceptance.
            val result = engine.appointmentPrompt(spoken) { accepted ->
              if (accepted) engine.chat.markRead(listOf(message))
            }
            if (result != SpeechResult.ACCEPTED) {
              engine.status.value = "Message could not be read aloud: ${result.label}."
            }
          }
          return@launch
        }
        // REPLY picks the visible chat first, then the recent conversation if under five minutes
        // old, then the conversation of the latest incoming message, and otherwise asks.
        val conversation = when (intent.action) {
          "REPLY" -> engine.chat.visible ?: recent
            ?.takeIf { now - it.second < 5 * 60_000 }?.first
            ?: engine.chat.db.latestIncoming(engine.store.root)?.conversation
            ?: run {
              reply("Which conversation should I reply to?")
              return@launch
            }
          "SEND" -> {
            // Group words map to the household conversation; any other target is resolved after
            // dropping a leading "the ", and a person or a station both become "peer:" plus its
            // id.
            when (intent.target.lowercase()) {
              "everyone", "household", "the household", "all devices" -> "household"
              else -> {
                val resolved = HouseholdModel.named(home, intent.target.removePrefix("the "))
                when (val destination = resolved.destination) {
                  is Destination.Person -> "peer:${destination.id}"
                  is Destination.Station -> "peer:${destination.id}"
                  else -> {
                    // Stored so the user's next short answer naming a device within 30 seconds
                    // completes this send.
                    pending = intent to now
                    reply("${resolved.error} Which device should receive the text message?")
                    return@launch
                  }
                }
              }
            }
          }
          else -> {
            reply("Which device and message? Say send followed by the device name, a message saying, then your text.")
            return@launch
          }
        }
        // Thrown so the catch below speaks it as the question to the user.
        if (intent.text.isBlank()) throw IllegalArgumentException("What should the message say?")
        val result = engine.chat.send(conversation, intent.text)
        remember(conversation)
        reply(result)
      } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being spoken as an error.
        throw error
      } catch (error: Exception) {
        // Error text is cut to 160 characters before it is spoken.
        reply(error.message?.take(160) ?: "The text message could not be queued.")
      }
    }
    return true
  }
}
