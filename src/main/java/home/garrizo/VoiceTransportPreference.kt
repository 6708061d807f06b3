/*
 * UDP voice transport is on only when the saved choice allows it and the device is not a
 * television.
 */
package home.garrizo

internal object VoiceTransportPreference {
    const val DEFAULT_UDP = true
    fun enabled(saved: Boolean = DEFAULT_UDP, television: Boolean = false) = saved && !television
}
