/*
 * Parsed voice command: action name, optional target and text, and arrival flag.
 */
package home.garrizo

data class Command(
    val action: String,
    val target: String = "",
    val text: String = "",
    val arrival: Boolean = false,
)
