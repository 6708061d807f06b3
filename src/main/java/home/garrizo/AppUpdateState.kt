/*
 * Immutable holder of version strings, status, progress and flags; its defaults mean not busy and
 * no error.
 */
package home.garrizo

data class AppUpdateState(
    val installed: String,
    val server: String,
    val status: String = "Not checked",
    val info: UpdateInfo? = null,
    val progress: Int = 0,
    val busy: Boolean = false,
    val ready: String? = null,
    val error: String = "",
    val quiet: Boolean = false,
)
