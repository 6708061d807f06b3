/*
 * Converts between east/north world offsets and screen x/y for a compass heading in degrees, and
 * wraps angles into the range 0 to under 360.
 */
package home.garrizo

import kotlin.math.cos
import kotlin.math.sin

object CompassProjection {
    fun screen(east: Double, north: Double, heading: Double): Pair<Double, Double> {
        val theta = Math.toRadians(heading)
        val cosTheta = cos(theta)
        val sinTheta = sin(theta)
        // Rotates east/north into screen x/y for the heading; positive y points downward.
        return Pair(
            cosTheta * east - sinTheta * north,
            -sinTheta * east - cosTheta * north,
        )
    }

    // The inverse mapping: screen x/y back to east/north for the heading.
    fun world(x: Double, y: Double, heading: Double): Pair<Double, Double> {
        val theta = Math.toRadians(heading)
        val cosTheta = cos(theta)
        val sinTheta = sin(theta)
        // This rotation-with-flip matrix squares to the identity, so reusing screen's coefficients
        // undoes it. At heading 0, east 3 and north 4 map to (3, -4) and back again.
        return Pair(
            cosTheta * x - sinTheta * y,
            -sinTheta * x - cosTheta * y,
        )
    }

    /**
     * Adding 360 after the remainder fixes negative inputs: -90 gives 270, and 450 gives 90.
     */
    fun normalize(degrees: Double): Double = ((degrees % 360.0) + 360.0) % 360.0
}
