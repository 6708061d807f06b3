/*
 * Chooses the onboarding screen from whether a root is set and whether a profile is still needed,
 * and gives role-specific background availability text.
 */
package home.garrizo

object Onboarding {
    enum class Screen { WELCOME, PROFILE, HOME }

    /**
     * An empty root takes precedence, so ("", true) still yields WELCOME.
     */
    fun screen(root: String, needsProfile: Boolean): Screen = when {
        root.isEmpty() -> Screen.WELCOME
        needsProfile -> Screen.PROFILE
        else -> Screen.HOME
    }

    fun availabilityHint(role: String): String =
        if (role == "STATION") "This station stays available in the background. Keep it plugged in and connected to your home Wi-Fi."
        else "By default this phone is available while Garrizo Home is open. Turn on screen-off calls below if you want to stay reachable in the background."
}
