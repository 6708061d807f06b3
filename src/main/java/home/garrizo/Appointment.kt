/*
 * Turns a description and a date-time into one phrase, using UK month names and a 12-hour clock.
 */
package home.garrizo

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

data class Appointment(
    val description: String,
    val at: LocalDateTime,
) {
    fun spoken(): String =
        "$description on ${at.format(DateTimeFormatter.ofPattern("d MMMM uuuu 'at' h:mm a", Locale.UK))}"
}
