/*
 * What the appointment dialog says next, and whether it listens for an answer afterwards.
 */
package home.garrizo

data class AppointmentReply(val text: String, val listen: Boolean)
