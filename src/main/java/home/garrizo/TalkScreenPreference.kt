/*
 * Returns true for STATION always, true for PERSONAL only with opt-in, and false for any other
 * role.
 */
package home.garrizo

/**
 * Stations always show the talk screen; personal devices only when opted in.
 */
object TalkScreenPreference {
    fun enabled(role: String, personalOptIn: Boolean): Boolean =
        role == "STATION" || role == "PERSONAL" && personalOptIn
}
