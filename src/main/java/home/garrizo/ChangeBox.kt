/*
 * Pads a rectangle on all sides, clamped to the frame: (2,2,8,8) padded by 5 in a 10×10 frame
 * becomes (0,0,10,10).
 */
package home.garrizo

data class ChangeBox(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    fun padded(padding: Int, width: Int, height: Int) = ChangeBox(
        (left - padding).coerceAtLeast(0),
        (top - padding).coerceAtLeast(0),
        (right + padding).coerceAtMost(width),
        (bottom + padding).coerceAtMost(height),
    )
}
