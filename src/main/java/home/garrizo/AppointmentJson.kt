/*
 * Stores appointments as a JSON array of {description, at}, with at as an ISO local date-time.
 */
package home.garrizo

import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

object AppointmentJson {
    fun encode(items: List<Appointment>): String = JSONArray(items.map {
        JSONObject().put("description", it.description).put("at", it.at.toString())
    }).toString()

    fun decode(text: String): List<Appointment> = JSONArray(text).let { array ->
        List(array.length()) {
            val item = array.getJSONObject(it)
            Appointment(item.getString("description"), LocalDateTime.parse(item.getString("at")))
        }
    }
}
