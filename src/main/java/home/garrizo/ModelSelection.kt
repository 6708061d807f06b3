/*
 * Each function returns a new copy made by re-parsing the state and leaves its input unchanged;
 * commit promotes pending to active and keeps the old active as previous, and does nothing without
 * pending.
 */
package home.garrizo

import org.json.JSONObject

object ModelSelection {
    fun stage(state: JSONObject, sha: String): JSONObject =
        JSONObject(state.toString()).put("pending", sha)

    fun commit(state: JSONObject): JSONObject = JSONObject(state.toString()).apply {
        if (has("pending")) {
            put("previous", optString("active"))
            put("active", getString("pending"))
            remove("pending")
            remove("last_error")
        }
    }

    fun reject(state: JSONObject, reason: String): JSONObject = JSONObject(state.toString()).apply {
        remove("pending")
        // The stored reason is cut to 300 characters.
        put("last_error", reason.take(300))
    }
}
