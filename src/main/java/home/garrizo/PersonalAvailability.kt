/*
 * Decides whether availability is wanted: a STATION role, ALWAYS mode, visibility, an active
 * session or AI hosting each suffice on their own.
 */
package home.garrizo

object PersonalAvailability {
    const val ALWAYS = "ALWAYS"
    const val FOREGROUND_ONLY = "FOREGROUND_ONLY"

    fun wanted(role: String, mode: String, visible: Boolean, sessionActive: Boolean = false, aiHosting: Boolean = false): Boolean =
        role == "STATION" || mode == ALWAYS || visible || sessionActive || aiHosting

    /**
     * After boot nothing is visible and no session is active, so a configured setup resumes only
     * through role, mode or AI hosting.
     */
    fun resumeAfterBoot(configured: Boolean, role: String, mode: String, aiHosting: Boolean = false): Boolean =
        configured && wanted(role, mode, visible = false, aiHosting = aiHosting)
}
