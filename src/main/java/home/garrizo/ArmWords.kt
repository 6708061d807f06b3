/*
 * Parses a phrase into an ArmCommand, or null when it is not an arming phrase. Wake-word handling
 * and normalization run first, then a regex takes the verb and an optional target.
 */
package home.garrizo

object ArmWords {
    fun parse(text: String): ArmCommand? {
        val command = StationWakeWords.command(text) ?: text
        val normalized = StationWakeWords.normalize(command)
        // Speech recognition often hears "arm" as "um"
        val plain = when (normalized) {
            "um all" -> "arm all"
            "um here" -> "arm here"
            else -> normalized
        }
        val match = Regex("""^(arm|disarm|security on|security off)(?: (.+))?$""")
            .matchEntire(plain) ?: return null
        val rawTarget = (match.groupValues[2]
            .removePrefix("device ")
            .removePrefix("station "))
        // A bare "arm" leaves the optional group empty, so the target becomes "self". "disarm
        // device kitchen" gives target "kitchen" and enable false.
        val target = when (rawTarget) {
            "", "here", "this station", "this device" -> "self"
            "all", "all devices", "all stations",
            "everywhere", "home", "the home" -> "all"
            else -> rawTarget
        }
        val enable = match.groupValues[1] == "arm" || match.groupValues[1] == "security on"
        return ArmCommand(enable, target)
    }
}
