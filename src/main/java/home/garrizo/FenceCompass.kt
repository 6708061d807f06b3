/*
 * Holds a heading that defaults to null, paired with a waiting status text.
 */
package home.garrizo

data class FenceCompass(val heading: Double? = null, val status: String = "Waiting for compass")
