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
