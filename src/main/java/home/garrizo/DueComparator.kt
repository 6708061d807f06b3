/*
 * Orders JSON objects by ascending "due" long; a missing key throws.
 */
package home.garrizo

import org.json.JSONObject

internal class DueComparator : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject) = o1.getLong("due").compareTo(o2.getLong("due"))
}
