/*
 * Thin facade over LocalCommandRegistry.
 */
package home.garrizo

import org.json.JSONException

/** Exposes the local command vocabulary and decodes assistant actions. */
object AssistantRegistry {
    /**
     * Rebuilt on every read. Duplicate codes keep the last description.
     */
    val actions: Map<String, String>
        get() = LocalCommandRegistry.commands.associate { it.code to it.description }

    /**
     * Invalid JSON is not caught here; the JSONException reaches the caller.
     */
    @Throws(JSONException::class)
    fun decode(raw: String): AssistantAction = LocalCommandRegistry.decode(raw)
}
