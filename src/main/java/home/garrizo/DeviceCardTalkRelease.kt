/*
 * When the Compose effect is disposed, releases the card's talk for its peer through MainActivity.
 */
package home.garrizo

import androidx.compose.runtime.DisposableEffectResult

internal class DeviceCardTalkRelease(
    private val peer: Peer,
    private val activity: MainActivity,
) : DisposableEffectResult {
    override fun dispose() = MainActivity.releaseCardTalk(peer, activity)
}
