/*
 * Adjusts what a release build shows. Developer mode turns on desktop, diagnostics, LAN updates
 * and geofence, and passes status text through unchanged; otherwise some status text is hidden or
 * reworded.
 */
package home.garrizo

class ReleaseExperience(val developer: Boolean) {
    val desktop: Boolean get() = developer
    val diagnostics: Boolean get() = developer
    val lanUpdates: Boolean get() = developer
    val geofence: Boolean get() = developer
    fun aiEnabled(saved: Boolean): Boolean = saved && Edition.allows(Capability.VISION)
    fun status(text: String): String {
        if (developer) return text
        // These are prefix matches, so any text after these phrases is also hidden.
        if (text.startsWith("Desktop not found") || text.startsWith("Finding desktop servers") || text.startsWith("Waiting for Wi-Fi to find desktop") || text.startsWith("AI server offline")) return ""
        if (text == "Needs attention • incoming session failed") return "Couldn't connect to a device. Check both phones are on your home Wi-Fi."
        return text
    }
    /**
     * Errors of type UnpairedDevice are hidden outside developer mode; every other failure is
     * shown.
     */
    fun showConnectionFailure(error: Throwable): Boolean = developer || error !is UnpairedDevice

    companion object {
        val current = ReleaseExperience(false)
    }
}
