/*
 * Orders host names for trying, with the primary first, then local, then the rest.
 */
package home.garrizo

object AiHostSelection {
    fun order(primary: String, local: String?, remote: List<String>): List<String> =
        (listOfNotNull(local) + remote.sorted()).distinct().sortedBy { when (it) {
            primary -> 0
            local -> 1
            else -> 2
        } }
}
