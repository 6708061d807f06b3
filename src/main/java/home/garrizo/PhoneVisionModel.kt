/*
 * Describes one downloadable Vision model pairing (model file, projector file, total size, and
 * whether it has been checked) and converts it to and from JSON.
 */
package home.garrizo

import org.json.JSONObject

data class PhoneVisionModel(
  val id: String,
  val name: String,
  val model: String,
  val projector: String,
  val bytes: Long,
  val checked: Boolean = false,
) {
  fun json(): JSONObject = JSONObject().put("id", id).put("name", name)
    .put("model", model).put("projector", projector).put("bytes", bytes).put("checked", checked)
  companion object {
    // Every key except "checked" is required, and the getters throw JSONException if one is
    // absent; a missing "checked" reads as false.
    fun parse(j: JSONObject) = PhoneVisionModel(
      j.getString("id"), j.getString("name"), j.getString("model"), j.getString("projector"),
      j.getLong("bytes"), j.optBoolean("checked"),
    )
  }
}
