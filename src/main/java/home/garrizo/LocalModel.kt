/*
 * Immutable record of a model's identity, checksum, sizes, architecture, context length, source
 * and license.
 */
package home.garrizo

data class LocalModel(
    val id: String,
    val name: String,
    val sha256: String,
    val bytes: Long,
    val ramBytes: Long,
    val architecture: String,
    val context: Int,
    val url: String,
    val license: String = "",
    val licenseUrl: String = ""
) {
    /**
     * Built from the checksum on each access, so models with equal sha256 map to one file name.
     */
    val filename: String get() = "$sha256.gguf"
}
