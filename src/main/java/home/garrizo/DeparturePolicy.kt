/*
 * Runs an arm-on-leaving request as a timestamp-driven state machine: update returns "ARM" when
 * the connection drops after delayMs, or at once in a disconnect window, "RETURN" after returnMs
 * reconnected, and "CANCEL" on clock rollback or expiry.
 */
package home.garrizo

class DeparturePolicy(
  private val delayMs: Long = 5*60_000,
  private val returnMs: Long = 10_000,
  private val expiryMs: Long = 30*60_000
) {
  var started: Long? = null
    private set
  var left = false
    private set
  var triggered = false
    private set
  var disconnectWindow = false
    private set
  private var homeSince: Long? = null

  fun start(now: Long, alreadyLeft: Boolean = false, alreadyTriggered: Boolean = false, window: Boolean = false) {
    disconnectWindow = window
    started = now
    left = alreadyLeft
    triggered = alreadyTriggered
    homeSince = null
  }

  fun cancel() {
    started = null
    left = false
    triggered = false
    homeSince = null
  }

  fun update(now: Long, healthy: Boolean, connected: Boolean): String? {
    val begin = started ?: return null
    if (now < begin) {
      cancel()
      return "CANCEL"
    }
    // Without a trigger, the request lapses after delayMs in a disconnect window, otherwise after
    // expiryMs, 30 minutes by default.
    if (!triggered && now - begin >= if (disconnectWindow) delayMs else expiryMs) {
      cancel()
      return "CANCEL"
    }
    if (!healthy) {
      homeSince = null
      return null
    }
    if (!connected) {
      left = true
      homeSince = null
      if (disconnectWindow || now - begin >= delayMs) {
        triggered = true
        return "ARM"
      }
      return null
    }
    if (left) {
      // The first connected healthy update after leaving starts the return timer.
      val since = homeSince ?: now.also { homeSince = it }
      if (now - since >= returnMs) {
        cancel()
        return "RETURN"
      }
    }
    return null
  }
}
