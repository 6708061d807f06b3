/*
 * Contract for checking a frame of the given width and height for a person.
 */
package home.garrizo

interface PersonFilter {
    fun detect(frame: IntArray, width: Int, height: Int): PersonEvidence
}
