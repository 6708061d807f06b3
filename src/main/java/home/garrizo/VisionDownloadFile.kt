/*
 * Describes one downloadable vision file: its name, size in bytes and hash.
 */
package home.garrizo

data class VisionDownloadFile(val name: String, val bytes: Long, val sha: String)
