/*
 * Switches the activity's open conversation to the peer's "peer:"-prefixed key when invoked.
 */
package home.garrizo

class ParticipantClickAction(
    private val activity: ChatActivity,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        activity.conversation = "peer:" + id
    }
}
