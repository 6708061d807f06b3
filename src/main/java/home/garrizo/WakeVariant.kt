/*
 * Tags every phoneme line with a shared boost and threshold.
 */
package home.garrizo

/** One hot-word candidate; threshold/boost/phoneme text stay together. */
data class WakeVariant(val id: String, val threshold: Float, val boost: Float, val phones: String) {
    fun keywords() = phones.lines().joinToString("\n") { "$it :$boost #$threshold" }
}
