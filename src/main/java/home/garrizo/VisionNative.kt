/*
 * Binds the syllaxvision native library, loaded when this object first initialises, for analysis
 * and cancellation.
 */
package home.garrizo

object VisionNative {
    init { System.loadLibrary("syllaxvision") }
    @JvmStatic external fun analyse(model: String, projector: String, image: ByteArray, question: String, timeoutMs: Long): ByteArray
    @JvmStatic external fun cancel()
}
