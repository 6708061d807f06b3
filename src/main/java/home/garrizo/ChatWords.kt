/*
 * Turns one transcript into a ChatIntent by trying fixed read and unread phrases, then reply and
 * send patterns, then "message"/"text" forms, in that order, with the first match returning. A
 * null result means the phrase is not a chat command, while CLARIFY means it began as a message
 * command but could not be split into target and text.
 */
package home.garrizo

object ChatWords {
  fun parse(input: String, home: Home): ChatIntent? {
    // Trailing punctuation is stripped and curly apostrophes are made straight so the fixed
    // phrases compare exactly.
    val cleaned = input.trim().trimEnd('.', '!', '?').replace('\u2019', '\'')
    // Only one polite prefix is removed, so "could you read my messages" matches the read set.
    val text = cleaned.replaceFirst(
      Regex("""^(?:please |(?:can|could|would) you )""", RegexOption.IGNORE_CASE),
      ""
    )
    val lower = text.lowercase()
    if (lower in setOf(
        "read my latest message",
        "read my last message",
        "read my new messages",
        "read my messages"
      )
    ) return ChatIntent("READ")
    if (lower in setOf(
        "do i have any new messages",
        "any new messages",
        "do i have new messages"
      )
    ) return ChatIntent("UNREAD")
    Regex("""^reply(?: saying| that)? (.+)$""", RegexOption.IGNORE_CASE).matchEntire(text)
      ?.let { return ChatIntent("REPLY", text = it.groupValues[1]) }
    // The lazy group takes the shortest target, e.g. "send kitchen a message saying hi" gives
    // target "kitchen" and text "hi".
    Regex(
      """^send (.+?) (?:a )?(?:text|message)(?: saying| that|:)? (.+)$""",
      RegexOption.IGNORE_CASE
    ).matchEntire(text)?.let {
      return ChatIntent("SEND", it.groupValues[1], it.groupValues[2])
    }
    if (!lower.startsWith("message ") && !lower.startsWith("text ")) return null
    // 5 and 8 are the lengths of "text " and "message ".
    val rest = text.substring(if (lower.startsWith("text ")) 5 else 8)
    // With no known name at the start, the text is split at the first "that" or "saying", and
    // failing that the result is CLARIFY.
    val target = when {
      rest.startsWith("everyone ", true) -> "everyone"
      rest.startsWith("the household ", true) -> "the household"
      else -> HouseholdModel.tellBoundary(home, rest)
    } ?: return Regex(
      """^(.+?) (?:that|saying) (.+)$""",
      RegexOption.IGNORE_CASE
    ).matchEntire(rest)?.let {
      ChatIntent("SEND", it.groupValues[1], it.groupValues[2])
    } ?: ChatIntent("CLARIFY")
    // The target's length cuts the body from rest, e.g. "kitchen saying hi" gives the body "saying
    // hi", which then becomes "hi".
    val body = rest.substring(target.length).trim()
    return ChatIntent(
      "SEND",
      target,
      body.replaceFirst(Regex("""^(?:that|saying) """, RegexOption.IGNORE_CASE), "")
    )
  }
}
