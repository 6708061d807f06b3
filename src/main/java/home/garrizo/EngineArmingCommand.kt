/*
 * Wraps an ARMING command with its armed flag for one peer.
 */
package home.garrizo

import org.json.JSONObject

internal suspend fun Engine.armingCommandPacket(peer: Peer, armed: Boolean): String? =
    armingPacket(peer, JSONObject().put("kind", "ARMING").put("armed", armed))
