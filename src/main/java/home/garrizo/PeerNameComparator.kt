/*
 * Gives a single shared comparator for sorting peers.
 */
package home.garrizo

import java.util.Locale

// Orders peers by member name, ignoring case.
internal object PeerNameComparator : Comparator<Peer> {
    override fun compare(a: Peer, b: Peer): Int {
        // Locale.ROOT keeps the order the same whatever the device's language is.
        val x = a.member.name.lowercase(Locale.ROOT)
        val y = b.member.name.lowercase(Locale.ROOT)
        return compareValues(x, y)
    }
}
