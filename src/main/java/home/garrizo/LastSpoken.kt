/*
 * Only successful messages are kept, cut to 4100 chars; a failed one leaves the earlier text
 * available to repeat.
 */
package home.garrizo

/**
 * The most recent successfully spoken inbound message, kept in memory so it
 * can be repeated.
 */
internal class LastSpoken {
    @Volatile private var text: String? = null

    fun completed(receivedText: String, success: Boolean) {
        if (success) this.text = receivedText.take(4100)
    }

    fun repeat(say: (String) -> Unit) = say(text ?: "There's nothing to repeat.")
}
