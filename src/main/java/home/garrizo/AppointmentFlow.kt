/*
 * The guided "Save appointment" dialog. It asks what the appointment is, then its date, then its
 * time; one answer may carry all three ("dentist tomorrow at 10"): a trailing "at <time>" is the
 * time and the longest trailing run of words that reads as a date is the date. The appointment is
 * then added to the stored list (time-sorted, at most 100). "cancel" ends the dialog. handle
 * returns null for text that is not part of it.
 */
package home.garrizo

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

class AppointmentFlow(
    private val load: () -> List<Appointment>,
    private val save: (List<Appointment>) -> Boolean,
) {
    var active = false
        private set
    private var description: String? = null
    private var date: LocalDate? = null
    private var time: LocalTime? = null

    fun cancel() { active = false; description = null; date = null; time = null }

    fun handle(text: String): AppointmentReply? {
        val words = StationWakeWords.normalize(text)
        if (words == "save appointment") { cancel(); active = true; return AppointmentReply("What's the appointment?", true) }
        if (!active) return null
        if (words in setOf("cancel", "stop", "never mind")) { cancel(); return AppointmentReply("Appointment cancelled.", false) }
        val today = LocalDate.now()
        var rest = text.trim().trimEnd('.', '!', '?')
        AppointmentDates.time(rest)?.let { time = it; rest = "" }
        Regex("^(.*)\\bat (.+)$", RegexOption.IGNORE_CASE).matchEntire(rest)?.let { match ->
            AppointmentDates.time(match.groupValues[2])?.let { time = it; rest = match.groupValues[1].trim() }
        }
        val parts = rest.split(' ').filter { it.isNotBlank() }
        parts.indices.firstOrNull { (it > 0 || description != null) && AppointmentDates.date(parts.drop(it).joinToString(" "), today) != null }
            ?.let { date = AppointmentDates.date(parts.drop(it).joinToString(" "), today); rest = parts.take(it).joinToString(" ") }
        if (description == null && rest.isNotBlank()) description = rest
        val what = description ?: return AppointmentReply("What's the appointment?", true)
        val day = date ?: return AppointmentReply("What date? Say today, tomorrow or a calendar date.", true)
        val clock = time ?: return AppointmentReply("What time is the appointment?", true)
        val appointment = Appointment(what, LocalDateTime.of(day, clock))
        if (!appointment.at.isAfter(LocalDateTime.now())) {
            time = null
            return AppointmentReply("That appointment time has passed. What time is the appointment?", true)
        }
        cancel()
        val items = load()
        if (items.size >= 100) return AppointmentReply("Appointment storage is full.", false)
        return AppointmentReply(
            if (save((items + appointment).sortedBy { it.at })) "Appointment saved: ${appointment.spoken()}." else "Appointment could not be saved.",
            false,
        )
    }
}
