/*
 * Classifies a point against a polygon of (x, y) vertices and reports UNCERTAIN whenever the
 * accuracy circle reaches any edge. classify() first finds the nearest distance to each edge
 * segment. Only when that distance is clear does it use the even-odd ray test in inside().
 */
package home.garrizo

import kotlin.math.hypot
import kotlin.math.min

object FenceGeometry {
    fun inside(x: Double, y: Double, polygon: List<Pair<Double, Double>>): Boolean {
        var inside = false
        for (i in polygon.indices) {
            val point = polygon[i]
            val next = polygon[(i + 1) % polygon.size]
            // crosses holds when the edge straddles the horizontal line through y. The edge value
            // below only matters in that case, which rules out a zero denominator.
            val crosses = (point.second > y) != (next.second > y)
            val edge = (next.first - point.first) * (y - point.second) /
                (next.second - point.second) + point.first
            if (crosses && x < edge) inside = !inside
        }
        return inside
    }

    fun classify(x: Double, y: Double, accuracy: Double, polygon: List<Pair<Double, Double>>): String {
        if (polygon.size < 3 || !x.isFinite() || !y.isFinite() || !accuracy.isFinite() || accuracy <= 0.0) {
            return "UNCERTAIN"
        }
        var nearest = Double.POSITIVE_INFINITY
        for (i in polygon.indices) {
            val a = polygon[i]
            val b = polygon[(i + 1) % polygon.size]
            val dx = b.first - a.first
            val dy = b.second - a.second
            val length = dx * dx + dy * dy
            // ratio projects the point onto the segment and clamps it to the endpoints. For
            // a=(0,0), b=(10,0) and the point (15,3), ratio is 1 and the distance to (10,0) is
            // about 5.83.
            val ratio = if (length == 0.0) 0.0 else
                (((x - a.first) * dx + (y - a.second) * dy) / length).coerceIn(0.0, 1.0)
            nearest = min(nearest, hypot(x - a.first - ratio * dx, y - a.second - ratio * dy))
        }
        // A distance exactly equal to accuracy also counts as uncertain.
        if (nearest <= accuracy) return "UNCERTAIN"
        return if (inside(x, y, polygon)) "INSIDE" else "OUTSIDE"
    }
}
