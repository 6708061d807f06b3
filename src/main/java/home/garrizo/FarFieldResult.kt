/*
 * Keeps three capture configurations side by side, where index s ties sources[s] to rows[s],
 * errors[s], effects[s] and restored[s]. json() walks those indexes in the same order to build one
 * config object per source.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Microphone comparison results for three requested audio sources. json() is
 * synchronized so it returns a consistent snapshot.
 */
class FarFieldResult {

    val rows: List<FarFieldRows> = List(3) { FarFieldRows() }
    // Requested audio sources: VOICE_RECOGNITION, MIC, VOICE_COMMUNICATION.
    val sources: List<Int> = listOf(6, 1, 7)
    /**
     * Every source starts as NOT_RUN until something replaces its entry.
     */
    val errors = Array(3) { "NOT_RUN" }
    /**
     * Three values per source, in the same order as effectOrder in json(), all starting at -1.
     */
    val effects = Array(3) { intArrayOf(-1, -1, -1) }
    val restored = BooleanArray(3)
    @Volatile var instruction: String = "Preparing microphone comparison. Stay quiet."

    @Synchronized
    fun json(): JSONObject = JSONObject()
        .put("columns", JSONArray(FarFieldRows.COLUMNS))
        .put("effectOrder", JSONArray(arrayOf("AGC", "NS", "AEC").toList()))
        .put("configs", JSONArray().apply {
            // The bound of 3 matches the size of every per-source array, so each index is read
            // from all of them.
            for (s in 0 until 3) put(
                JSONObject()
                    .put("requestedSource", sources[s])
                    .put("error", errors[s])
                    .put("effects", JSONArray(effects[s].toList()))
                    .put("restored", restored[s])
                    .put("attempts", rows[s].json()),
            )
        })
}
