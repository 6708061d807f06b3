/*
 * Contract for a recognition session: start may throw IOException, and close reports a Boolean.
 */
package home.garrizo

import java.io.IOException

internal interface IdleRecognitionSession {
    @Throws(IOException::class)
    fun start(callback: IdleRecognitionCallback)
    fun close(): Boolean
}
