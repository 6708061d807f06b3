/*
 * Remembers the IPv4 address of each network and reports when the current address changes or when
 * no network remains.
 */
package home.garrizo

class WifiLinkPolicy {
    private val links = LinkedHashMap<String, String>()
    private var address = ""

    @Synchronized
    fun update(network: String, ipv4: String): Boolean {
        if (ipv4.isBlank()) return false
        // Removing first moves the network to the end, so the last entry is always the one updated
        // most recently.
        links.remove(network)
        links[network] = ipv4
        val changed = address != ipv4
        address = ipv4
        return changed
    }

    @Synchronized
    fun lost(network: String): Boolean {
        if (links.remove(network) == null) return false
        if (links.isNotEmpty()) {
            // Falls back to the most recently updated network left.
            val next = links.values.last()
            val changed = address != next
            address = next
            return changed
        }
        address = ""
        return true
    }
}
