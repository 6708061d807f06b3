/*
 * Groups one home's people, stations, endpoints and optional aliases.
 */
package home.garrizo

data class Home(
    val id: String,
    val name: String,
    val people: List<Person>,
    val stations: List<Station>,
    val endpoints: List<Endpoint>,
    val aliases: Map<String, String> = emptyMap(),
)

/** A person of the home: the participant id their devices share, and the name. */
data class Person(val id: String, val name: String)

/** A station of the home: its participant id and name. */
data class Station(val id: String, val name: String)
