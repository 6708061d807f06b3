/*
 * Describes one registry member, which starts at generation 1 and ACTIVE.
 */
package home.garrizo

public data class RegistryMember(val id: String, val key: String, val generation: Long = 1L, val state: String = "ACTIVE")
