/*
 * Decides which networking parts need restarting, and merges known and discovered peers into
 * connection targets.
 */
package home.garrizo

object PeerHealth {
    fun repairs(
        network: Boolean,
        listener: Boolean,
        scheduler: Boolean,
        advertising: Boolean,
        registrationAge: Long,
        discovery: Boolean,
    ): Set<String> = buildSet {
        // Without a network nothing is repaired, even if every part is down.
        if (!network) return emptySet()
        if (!listener) add("listener")
        if (!scheduler) add("scheduler")
        // Advertising is flagged only after registrationAge passes 30_000, so 31_000 qualifies and
        // 30_000 does not.
        if (!advertising && registrationAge > 30_000) add("advertising")
        if (!discovery) add("discovery")
    }

    /** Known peers with a usable address plus discovered ones, deduplicated by host and port. */
    fun targets(known: List<Peer>, discovered: List<Found>): List<Found> =
        (known.filter { it.host.isNotBlank() && it.port in 1..65535 }
            .map { Found("known:${it.member.id}", it.host, it.port)} + discovered)
            .distinctBy { it.host to it.port }
}
