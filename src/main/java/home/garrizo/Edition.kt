/*
 * Gates features by edition by mapping action codes to capabilities and checking them against the
 * current policy. That policy is built with pro false, so only the base capabilities pass. require
 * throws IllegalStateException otherwise.
 */
package home.garrizo

import kotlin.jvm.JvmStatic

object Edition {
    val current = EditionPolicy(false)
    @JvmStatic fun allows(capability: Capability) = current.allows(capability)

    /** Maps an action code to the capability it needs. */
    fun actionCapability(code: String) = when (code) {
        "REMEMBER", "RECALL", "FORGET" -> Capability.AI_MEMORY
        "VISION" -> Capability.VISION
        "AI_STATUS" -> Capability.CONVERSATIONAL_AI
        else -> Capability.BASIC_COMMANDS
    }

    fun requireAction(code: String) = require(actionCapability(code))

    fun require(capability: Capability) {
        check(allows(capability)) { "This feature requires Garrizo Home Pro." }
    }
}
