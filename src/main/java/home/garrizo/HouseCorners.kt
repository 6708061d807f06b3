/*
 * Turns latitude and longitude into local east and north metres around a centre, then checks a
 * four-corner outline before FenceGeometry confirms the centre lies inside.
 */
package home.garrizo

import kotlin.math.abs
import kotlin.math.cos

/** Converts measured corners into metre offsets from a centre point. */
object HouseCorners {
    fun offset(lat: Double, lon: Double, centreLat: Double, centreLon: Double): Pair<Double, Double> {
        val radius = 6_371_000.0
        // Longitude differences shrink by cos of the centre latitude; at latitude 0, 0.001° gives
        // about 111 m on either axis.
        val x = Math.toRadians(lon - centreLon) * radius * cos(Math.toRadians(centreLat))
        val y = Math.toRadians(lat - centreLat) * radius
        return x to y
    }

    /** A valid house has four finite corners within 100 m, is convex, and contains the origin. */
    fun valid(points: List<Pair<Double, Double>>): Boolean {
        if (points.size != 4 || points.any { !it.first.isFinite() || !it.second.isFinite() || abs(it.first) > 100 || abs(it.second) > 100 }) return false
        // Cross product of successive edges at each corner; all above 1 or all below -1 means
        // convex in either winding, and the ±1 margin rejects near-collinear corners.
        val turns = points.indices.map { i ->
            val a = points[i]; val b = points[(i + 1) % 4]; val c = points[(i + 2) % 4]
            (b.first - a.first) * (c.second - b.second) - (b.second - a.second) * (c.first - b.first)
        }
        if (!turns.all { it > 1.0 } && !turns.all { it < -1.0 }) return false
        return FenceGeometry.inside(0.0, 0.0, points)
    }
}
