package home.garrizo

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/* The motion rules an armed station's camera frames go through, as HomeArmingService sets them up, and how long its clips are kept. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MotionDecisionTest {
    private fun frame(level: Int, block: Int? = null) = IntArray(160 * 120) { i ->
        if (block != null && i % 160 in 40..79 && i / 160 in 30..69) block else level
    }

    @Test
    fun settlesThenIgnoresLightingAndReportsAConfirmedChangeOnceUntilFinishedAndCooledDown() {
        val motion = RoomAwarenessEngine(intervalMs = 1000L, cooldownMs = 5000L, startupMs = 8000L).also { it.start() }
        assertEquals("CAMERA_SETTLING", motion.sample(frame(100), 0).reason)
        assertFalse(motion.eligible(500))
        // The settling frames are the baseline; a brighter room alone is no change.
        assertEquals("UNCHANGED_OR_LIGHTING", motion.sample(frame(110), 8000).reason)
        assertEquals("CONFIRMING_CHANGE", motion.sample(frame(100, block = 200), 10000).reason)
        val change = motion.sample(frame(100, block = 200), 11000)
        assertEquals("CHANGE_DETECTED", change.reason)
        assertEquals(ChangeBox(39, 29, 81, 71), change.box)
        assertTrue(motion.busy)
        motion.finish(true)
        assertFalse(motion.busy)
        assertEquals("UNCHANGED_OR_LIGHTING", motion.sample(frame(100, block = 200), 12000).reason)
        assertEquals("CONFIRMING_CHANGE", motion.sample(frame(100), 13000).reason)
        assertEquals("COOLDOWN", motion.sample(frame(100), 14000).reason)
    }

    @Test
    fun retentionDropsOldestClipsPastTheByteCapSparingTheActiveOneAndOrphanThumbnails() {
        val dir = java.nio.file.Files.createTempDirectory("clips").toFile()
        fun clip(name: String, age: Long, bytes: Int) = java.io.File(dir, "$name.mp4").apply { writeBytes(ByteArray(bytes)); setLastModified(1_000_000L - age) }
        listOf("a" to 3000L, "b" to 2000L, "c" to 1000L).forEach { (name, age) -> clip(name, age, 400); java.io.File(dir, "$name.jpg").writeBytes(ByteArray(100)) }
        clip("active", 4000L, 400)
        java.io.File(dir, "gone.jpg").writeBytes(ByteArray(1))
        // 1500 bytes of finished clips and thumbnails against a 1000-byte cap: the oldest goes.
        ClipRetention.clean(dir, 1_000_000L, activeName = "active.mp4", maxBytes = 1000)
        assertEquals(setOf("active.mp4", "b.mp4", "b.jpg", "c.mp4", "c.jpg"), dir.list()!!.toSet())
    }
}
