/*
 * Decoded assistant request. Only action is required; the other fields default to empty or false.
 */
package home.garrizo

data class AssistantAction(
    val action: String,
    val target: String = "",
    val text: String = "",
    val time: String = "",
    val date: String = "",
    val camera: String = "",
    val all: Boolean = false,
    val arrival: Boolean = false,
)
