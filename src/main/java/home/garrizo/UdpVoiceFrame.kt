/*
 * Holds one decoded packet, and a probe carries sequence -1 with empty pcm.
 */
package home.garrizo

data class UdpVoiceFrame(val sequence: Long, val captured: Long, val pcm: ByteArray, val probe: Boolean = false)
