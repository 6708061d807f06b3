/*
 * Orders peers by member id in ascending natural order.
 */
package home.garrizo

private class PeerIdComparator : Comparator<Peer> {
    override fun compare(left: Peer, right: Peer) = compareValues(left.member.id, right.member.id)
}
