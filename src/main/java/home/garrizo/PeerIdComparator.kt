/*
 * Orders peers by member id in ascending natural order.
 */
package home.garrizo

import kotlin.comparisons.compareValues

private class PeerIdComparator : Comparator<Peer> {
    override fun compare(left: Peer, right: Peer) = compareValues(left.member.id, right.member.id)
}
