/*
 * Holds the base address, token and name for one AI endpoint.
 */
package home.garrizo

data class AiEndpoint(
    val base: String,
    val token: String,
    val name: String,
)
