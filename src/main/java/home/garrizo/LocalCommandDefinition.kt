/*
 * Describes one local command, with its code, arguments, roles, permissions and reply guidance. It
 * runs a matching action through a caller-supplied handler and exports its public fields as a JSON
 * schema.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject

data class LocalCommandDefinition(
    val id: String,
    val code: String,
    val description: String,
    val arguments: List<CommandArgument> = emptyList(),
    val roles: Set<String> = setOf("PERSONAL", "STATION"),
    val permissions: Set<String> = emptySet(),
    val confirmation: String = "none",
    val example: String = "",
    val success: String = "Report the actual handler result",
    val failure: String = "Explain the failure; do not claim success",
) {
    /**
     * require throws IllegalArgumentException when the action's code differs from this command's
     * code. The handler therefore runs only for this command, and only after
     * Edition.requireAction(code) returns.
     */
    suspend fun execute(action: AssistantAction, handler: suspend (AssistantAction) -> Unit) {
        require(action.action == code)
        Edition.requireAction(code)
        handler(action)
    }

    fun schema(): JSONObject = JSONObject()
        .put("id", id)
        .put("description", description)
        .put("arguments", JSONArray(arguments.map {
            // The choices key is written only when the list is non-empty. The schema never
            // includes code, example, success or failure.
            JSONObject().put("name", it.name).put("type", it.type).put("required", it.required)
                .apply { if (it.choices.isNotEmpty()) put("choices", JSONArray(it.choices)) }
        }))
        .put("roles", JSONArray(roles)).put("permissions", JSONArray(permissions))
        .put("confirmation", confirmation)
}
