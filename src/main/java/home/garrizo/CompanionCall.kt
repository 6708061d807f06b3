/*
 * Immutable value record of one caller-to-TV call, which starts out unconnected.
 */
package home.garrizo

data class CompanionCall(
    val id: String,
    val tvId: String,
    val tvName: String,
    val caller: String,
    val connected: Boolean = false,
)
