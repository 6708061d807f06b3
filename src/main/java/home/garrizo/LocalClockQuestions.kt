/*
 * Answers "what time is it", "what day is it" and "what's the date" from this device's clock, in UK
 * English with a 12-hour clock. spokenAnswer reads clock times in any text aloud plainly: "10:00 am"
 * becomes "10 a.m." and "7:30 pm" becomes "7:30 p.m.".
 */
package home.garrizo

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

object LocalClockQuestions {
    fun answer(text: String): String? {
        val question = text.trim().trimEnd('.', '!', '?').lowercase(Locale.ROOT).replace('’', '\'')
            .replaceFirst(Regex("^(?:please |(?:can|could) you (?:please )?)"), "")
        val pattern = when {
            Regex("^(?:what(?:'s| is) the time|what time is it|tell me the time)(?: now| please)?$").matches(question) -> "h:mm a"
            Regex("^(?:what day is it|what(?:'s| is) the day|what day is today)(?: today)?$").matches(question) -> "EEEE"
            Regex("^(?:what(?:'s| is) (?:the date|today's date)|what date is it)(?: today)?$").matches(question) -> "EEEE d MMMM uuuu"
            else -> return null
        }
        return "It's ${LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern, Locale.UK))}."
    }

    fun spokenAnswer(text: String): String =
        text.replace(Regex("\\b(\\d{1,2})(:\\d{2})? ?([ap])\\.?m\\b\\.?", RegexOption.IGNORE_CASE)) { match ->
            val minutes = match.groupValues[2].takeIf { it != ":00" }.orEmpty()
            "${match.groupValues[1]}$minutes ${match.groupValues[3].lowercase(Locale.ROOT)}.m."
        }
}
