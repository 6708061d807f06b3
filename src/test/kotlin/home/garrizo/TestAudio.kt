/*
 * Shared by the call tests: what Robolectric's audio lacks for a call to run. A built-in speaker
 * listed as an output and as the communication device, microphones that give 20 ms frames of their
 * own mark at the pace of real capture, and the speaker routing that AudioTrack asks of the
 * platform. Tests that play a call name RoutedTrack in their @Config shadows.
 */
package home.garrizo

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

/** The speaker routing that AudioTrack asks of the platform, which Robolectric leaves unset. */
@Implements(android.media.AudioTrack::class)
class RoutedTrack : ShadowAudioTrack() {
    @Implementation
    protected fun native_setOutputDevice(deviceId: Int): Boolean = true
}

object TestAudio {
    /**
     * Installs the speaker and the microphones (each new one marks its frames 1 or 2 in turn) and
     * returns the first byte of each frame that any speaker plays.
     */
    fun install(context: Context): CopyOnWriteArrayList<Byte> {
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        // The built-in speaker is an output port (AudioPort.ROLE_SINK), which the builder leaves unset.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(speaker, "mPort"), "mRole", 2)
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        audio.setAvailableCommunicationDevices(listOf(speaker))
        audio.setOutputDevices(listOf(speaker))
        // Robolectric asks for a source on every read: each recorder keeps the mark it was first given.
        val marks = WeakHashMap<AudioRecord, Byte>()
        var next = 0
        ShadowAudioRecord.setSourceProvider { record ->
            val mark = synchronized(marks) { marks.getOrPut(record) { (++next % 2 + 1).toByte() } }
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(20)
                    data.fill(mark, offset, offset + size)
                    return size
                }
            }
        }
        val heard = CopyOnWriteArrayList<Byte>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> heard += data.get(0) }
        return heard
    }
}
