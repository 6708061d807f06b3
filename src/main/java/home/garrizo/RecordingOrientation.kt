/*
 * Maps device and frame rotations to quarter-turn indices used for recording, and swaps dimensions
 * for sideways rotations.
 */
package home.garrizo

import kotlin.math.abs

internal object RecordingOrientation {
    fun target(orientation: Int, current: Int): Int {
        if (orientation !in 0..359) return current
        // Rounds to the nearest multiple of 90, with values from 315 upward wrapping to 0.
        val nearest = (((orientation + 45) / 90) % 4) * 90
        // The current value is kept unless the reading is within 30° of that multiple. For
        // example, 60 is accepted as 90 and returns 3, while 59 is rejected.
        if (abs(((orientation - nearest + 540) % 360) - 180) > 30) return current
        return (4 - nearest / 90) % 4
    }

    fun targetForFrame(frameDegrees: Int, cameraDegrees: List<Int>): Int {
        require(cameraDegrees.size == 4)
        val index = cameraDegrees.indexOf(frameDegrees)
        require(index >= 0)
        return index
    }

    fun uprightSize(width: Int, height: Int, degrees: Int): Pair<Int, Int> =
        if (degrees % 180 == 0) width to height else height to width
}
