/*
 * Receives recognition events: ready, start, error codes, candidate results, end.
 */
package home.garrizo

interface IdleRecognitionCallback {
    fun ready()

    fun beginning()

    fun error(code: Int)

    fun result(
        candidates: List<String>,
        confidence: List<Float>?,
    )

    fun end()
}
