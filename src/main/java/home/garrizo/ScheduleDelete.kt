/*
 * Holds one parsed request to delete timers, reminders or appointments.
 */
package home.garrizo

data class ScheduleDelete(val kind: String, val query: String = "", val all: Boolean = false)
