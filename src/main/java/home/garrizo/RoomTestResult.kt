/*
 * One room test outcome. shouldBeep reads its scope, personVisible, uncertain and failed fields.
 */
package home.garrizo

data class RoomTestResult(
    val time: String,
    val room: String,
    val source: String,
    val scope: String,
    val summary: String,
    val personVisible: Boolean?,
    val confidence: Double?,
    val timing: String,
    val uncertain: Boolean = false,
    val failed: Boolean = false,
)
