/*
 * Allows communication, basic commands, security and recordings in every edition; pro allows every
 * capability.
 */
package home.garrizo

class EditionPolicy(val pro: Boolean) {
    fun allows(capability: Capability): Boolean = capability in setOf(
        Capability.COMMUNICATION, Capability.BASIC_COMMANDS, Capability.SECURITY, Capability.RECORDINGS
    ) || pro
}
