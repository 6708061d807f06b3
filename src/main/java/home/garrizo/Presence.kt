/*
 * HOME and AWAY force the result; otherwise true if any peer is home at now.
 */
package home.garrizo

object Presence {
    fun house(
        peers: List<Peer>,
        now: Long,
        override: String = "AUTO"
    ): Boolean =
        when (override) {
            "HOME" -> true
            "AWAY" -> false
            else -> peers.any { it.home(now) }
        }
}
