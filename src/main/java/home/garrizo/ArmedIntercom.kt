/*
 * Reports whether an intercom message kind is one of four fixed kinds.
 */
package home.garrizo

object ArmedIntercom {

    fun blocked(kind: String) = kind in setOf(
        "CONVERSATION_INVITE",
        "CHIME",
        "SAY",
        "AUDIO",
    )
}
