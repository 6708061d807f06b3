/*
 * Ignores every frame and its size and returns a default PersonEvidence each call.
 */
package home.garrizo

/** Fallback filter that always reports empty evidence. */
object UnavailablePersonFilter : PersonFilter {
    override fun detect(frame: IntArray, width: Int, height: Int): PersonEvidence = PersonEvidence()
}
