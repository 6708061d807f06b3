/*
 * Sends an ARMING packet carrying the command's armed flag to one peer and returns the string the
 * engine produces.
 */
package home.garrizo

import org.json.JSONObject

private class ArmingPacketSender(private val engine: Engine, private val peer: Peer, private val command: ArmCommand) {
    suspend operator fun invoke(): String =
        engine.armingPacket(peer, JSONObject().put("kind", "ARMING").put("armed", command.armed))
}
