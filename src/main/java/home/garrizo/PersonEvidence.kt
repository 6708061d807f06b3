/*
 * Person-check result that defaults to "unavailable" with no confidence or box.
 */
package home.garrizo

data class PersonEvidence(
    val status: String = "unavailable",
    val confidence: Float? = null,
    val box: ChangeBox? = null,
)
