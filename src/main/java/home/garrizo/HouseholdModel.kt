/*
 * Maps a home's people and stations to names, matches spoken names to destinations, and turns
 * destinations into sets of endpoint ids. named prefers case-insensitive exact names and falls
 * back to first words and aliases only when none match exactly. tellBoundary reuses named to find
 * the longest leading name in a phrase. migrate builds a Home from a member list, and resolve
 * picks endpoints by reachability while leaving out the sender.
 */
package home.garrizo

object HouseholdModel {
    fun names(home: Home): List<Named> = home.people.map { Named(it.name, Destination.Person(it.id)) } + home.stations.map { Named(it.name, Destination.Station(it.id)) }

    fun named(home: Home, query: String): NameMatch {
        // An exact match short-circuits the looser rules, so "Anna" never also matches "Anna
        // Smith" when a person named just "Anna" exists.
        val exact = names(home).filter { it.name.equals(query, ignoreCase = true) }
        val contextual =
            if (exact.isNotEmpty()) {
                exact
            } else {
                // No exact name: try first word, alias words or a stored alias for the id
                names(home).filter {
                    val stable =
                        when (val destination = it.destination) {
                            is Destination.Person -> destination.id
                            is Destination.Station -> destination.id
                            else -> ""
                        }
                    // For example, query "anna" matches "Anna Smith" by first word; the alias map
                    // is keyed by the normalized query and compared against the person or station
                    // id.
                    it.name.substringBefore(" ").equals(query, ignoreCase = true) ||
                        AliasWords.matches(it.name, query) ||
                        home.aliases[AliasWords.normalize(query)] == stable
                }
            }
        // One destination reached by several rules, such as name and alias, counts once here.
        return NameMatch(query, contextual.distinctBy { it.destination })
    }

    data class NameMatch(
        val query: String,
        val matches: List<Named>,
    ) {
        /**
         * Only exactly one match yields a destination; zero or several give null, and error tells
         * which case applies.
         */
        val destination: Destination? get() = matches.singleOrNull()?.destination

        val error: String
            get() = if (matches.isEmpty()) "I couldn't find $query." else "I found more than one match for $query."
    }

    fun tellBoundary(
        home: Home,
        text: String,
    ) = text
        .split(' ')
        .let { words ->
            (1 until words.size).map { words.take(it).joinToString(" ") }
        }.filter { named(home, it).matches.isNotEmpty() }
        .maxByOrNull { it.length }

    data class Named(
        val name: String,
        val destination: Destination,
    )

    fun legacyId(
        endpoint: String,
        role: String,
    ) = if (role == "PERSONAL") "person:$endpoint" else "station:$endpoint"

    /**
     * The first member per participantId becomes a Person (role "PERSONAL") or Station (role
     * "STATION"); endpoints are deduplicated by id and marked reachable when their id is in the
     * set.
     */
    fun migrate(
        root: String,
        name: String,
        members: List<Member>,
        reachable: Set<String>,
    ) = Home(
        root,
        name,
        members.filter { it.role == "PERSONAL" }.distinctBy { it.participantId }.map { Person(it.participantId, it.name) },
        members.filter { it.role == "STATION" }.distinctBy { it.participantId }.map { Station(it.participantId, it.name) },
        members.distinctBy { it.id }.map { Endpoint(it.id, it.participantId, it.role, it.id in reachable) },
    )

    fun resolve(
        home: Home,
        destination: Destination,
        sender: String,
        requireReachable: Boolean = true,
    ): Set<String> {
        val people =
            when (destination) {
                // Everyone returns early with every qualifying endpoint, regardless of
                // participant.
                Destination.Everyone -> return home.endpoints.filter { (if (requireReachable) it.reachable else true) && it.id != sender }.map { it.id }.toSet()
                is Destination.Person -> home.people.filter { it.id == destination.id }.map { it.id }.toSet()
                is Destination.Station -> home.stations.filter { it.id == destination.id }.map { it.id }.toSet()
                is Destination.Selected -> destination.participantIds
                is Destination.Conversation -> destination.session.participants
            }
        // Other destinations keep only endpoints owned by the chosen participants, minus the
        // sender's own endpoint.
        return home.endpoints.filter { (if (requireReachable) it.reachable else true) && it.id != sender && it.participantId in people }.map { it.id }.toSet()
    }
}
