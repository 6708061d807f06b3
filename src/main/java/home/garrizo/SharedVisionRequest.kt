/*
 * A Vision question a household peer sent to this device: its request id, the camera JPEG and the
 * question, as VisionShareProtocol.parse checked them.
 */
package home.garrizo

class SharedVisionRequest(val id: String, val image: ByteArray, val question: String)
