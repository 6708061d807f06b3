/*
 * Replaces any peer with the same member id, appending the new one last.
 */
package home.garrizo

object Discovery {
    fun upsert(peers: List<Peer>, peer: Peer) = peers.filterNot { it.member.id == peer.member.id } + peer
}
