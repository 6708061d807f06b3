/*
 * Describes one reachable or unreachable endpoint of a participant and its role.
 */
package home.garrizo

data class Endpoint(val id: String, val participantId: String, val role: String, val reachable: Boolean)
