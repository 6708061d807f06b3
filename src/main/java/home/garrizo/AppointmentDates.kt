/*
 * Reads spoken dates and times. Dates: today, tomorrow, a weekday (the next one, or today), an ISO
 * date, or "5 March", "5th of March", "March 5" with an optional year (without one, the next such
 * day). Times: "10", "10am", "7:30 pm", "19:00", "ten o'clock", "noon" or "midnight".
 */
package home.garrizo

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.Month
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object AppointmentDates {
    private val hours = listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve")

    private fun clean(text: String) = text.trim().trimEnd('.', '!', '?').lowercase(Locale.ROOT).replace(",", "").replace(Regex("\\s+"), " ")

    /** A date for a new appointment: today or later. */
    fun date(text: String, today: LocalDate): LocalDate? = calendarDate(text, today)?.takeIf { !it.isBefore(today) }

    fun calendarDate(text: String, today: LocalDate): LocalDate? {
        val cleaned = clean(text).removePrefix("on ").removePrefix("the ")
        when (cleaned) {
            "today" -> return today
            "tomorrow" -> return today.plusDays(1)
        }
        DayOfWeek.entries.firstOrNull { it.getDisplayName(TextStyle.FULL, Locale.ENGLISH).lowercase(Locale.ROOT) == cleaned }
            ?.let { return today.with(TemporalAdjusters.nextOrSame(it)) }
        runCatching { LocalDate.parse(cleaned) }.getOrNull()?.let { return it }
        val match = Regex("^(\\d{1,2})(?:st|nd|rd|th)?(?: of)? ([a-z]+)(?: (\\d{4}))?$").matchEntire(cleaned)?.groupValues?.let { listOf(it[1], it[2], it[3]) }
            ?: Regex("^([a-z]+) (\\d{1,2})(?:st|nd|rd|th)?(?: (\\d{4}))?$").matchEntire(cleaned)?.groupValues?.let { listOf(it[2], it[1], it[3]) }
            ?: return null
        val month = Month.entries.firstOrNull {
            match[1] == it.getDisplayName(TextStyle.FULL, Locale.ENGLISH).lowercase(Locale.ROOT) ||
                match[1] == it.getDisplayName(TextStyle.SHORT, Locale.ENGLISH).lowercase(Locale.ROOT)
        } ?: return null
        val day = runCatching { LocalDate.of(match[2].toIntOrNull() ?: today.year, month, match[0].toInt()) }.getOrNull() ?: return null
        return if (match[2].isEmpty() && day.isBefore(today)) day.plusYears(1) else day
    }

    fun time(text: String): LocalTime? {
        val cleaned = clean(text).removePrefix("at ")
        when (cleaned) {
            "noon", "midday" -> return LocalTime.NOON
            "midnight" -> return LocalTime.MIDNIGHT
        }
        val match = Regex("^([0-9]{1,2}|[a-z]+)(?:[:.]([0-9]{2}))?(?: ?o'?clock)? ?(?:([ap])\\.? ?m\\.?)?$").matchEntire(cleaned) ?: return null
        val (hourText, minuteText, half) = match.destructured
        var hour = hourText.toIntOrNull() ?: hours.indexOf(hourText).takeIf { it >= 0 } ?: return null
        val minute = minuteText.toIntOrNull() ?: 0
        if (half.isNotEmpty()) {
            if (hour !in 1..12) return null
            hour = hour % 12 + if (half == "p") 12 else 0
        }
        return if (hour in 0..23 && minute in 0..59) LocalTime.of(hour, minute) else null
    }
}
