/*
 * One offered release: version name and code, the APK's address, SHA-256 and size, its notes, and
 * for a signed website release the envelope, sequence and payload digest it was verified from.
 */
package home.garrizo

data class UpdateInfo(
    val version: String,
    val code: Int,
    val apk: String,
    val sha256: String,
    val size: Long = 0,
    val notes: String = "",
    val envelope: String = "",
    val sequence: Long = 0,
    val payloadDigest: String = "",
)
