package home.garrizo

/**
 * Messages disappear automatically 24 hours after creation, whether they were
 * played or are still unclaimed.
 */
object MessageRetention {
    const val DURATION_MS = 24L * 60L * 60L * 1_000L

    fun keep(messages: List<Message>, now: Long): List<Message> =
        messages.filterNot { expired(it.created, now) }

    fun expired(created: Long, now: Long): Boolean = created <= now - DURATION_MS
}
