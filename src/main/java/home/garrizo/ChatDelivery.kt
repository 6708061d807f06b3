/*
 * Decides retry delays and the next delivery state of an outbound message.
 */
package home.garrizo

/**
 * Message delivery lifecycle and retry backoff policy.
 */
object ChatDelivery {
  /** Lifetime of a queued outbound message: 7 days, in milliseconds. */
  const val QUEUE_LIFETIME: Long = 7 * 24 * 60 * 60 * 1000
  const val MAX_ATTEMPTS = 96

  /** Backoff before the n-th retry: 2s doubling, capped at 15 min. */
  fun retry(attempt: Int): Long = minOf(15 * 60 * 1000L, 2_000L shl attempt.coerceIn(0, 9))

  val states = listOf("QUEUED", "SENT", "DELIVERED", "READ")

  /** Lifecycle only advances (never regresses); a FAILED message takes any new state. */
  fun advance(old: String, new: String): String {
    // A new state outside the list, FAILED included, throws IllegalArgumentException.
    require(new in states)
    // Old SENT with new QUEUED keeps SENT, and an unlisted old state ranks -1, so any listed new
    // state wins.
    return if (old == "FAILED" || states.indexOf(new) > states.indexOf(old)) new else old
  }
}
