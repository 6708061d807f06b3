/*
 * Filters candidate names down to existing plain .mp4 files, keeping the input order.
 */
package home.garrizo

/** Plain .mp4 file names, other than the active one, that exist as files. */
object PendingMotion {
    fun existing(names: Set<String>, active: String?, isFile: (String) -> Boolean): Set<String> =
        names.filterTo(linkedSetOf()) {
            // Rejecting both separators keeps each name to one segment. isFile runs last, so it
            // only sees names that pass the string checks.
            it.endsWith(".mp4") && !it.contains('/') && !it.contains('\\') &&
                it != active && isFile(it)
        }
}
