/*
 * Records where a member was last reached, and derives online and home status from the seen time
 * and a presence override.
 */
package home.garrizo

/** Last known network location of a device. */
data class Peer(
    val member: Member,
    val host: String = "",
    val port: Int = 0,
    val seen: Long = 0L,
    val presence: String = "AUTO"
) {
    /**
     * For example, seen 10_000 and now 30_000 is online.
     */
    fun online(now: Long): Boolean = host.isNotEmpty() && now - seen < 25_000
    fun home(now: Long): Boolean = member.role == "PERSONAL" &&
        presence != "AWAY" && (presence == "HOME" || online(now))
}
