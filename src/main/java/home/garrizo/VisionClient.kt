/*
 * Gives callers a vision request entry point that delegates to PhoneVisionClient.request with the
 * shared VisionProviders.context.
 */
package home.garrizo

import org.json.JSONObject
import java.io.File
import java.net.Socket

object VisionClient {

    /**
     * Returns the JSON object and Long pair that PhoneVisionClient produces, unchanged.
     */
    fun request(
        address: String,
        device: String,
        token: String,
        image: ByteArray? = null,
        question: String = "",
        route: String? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        jsonBody: JSONObject? = null,
        socketReady: ((Socket) -> Unit)? = null,
        uploadFile: File? = null,
    ): Pair<JSONObject, Long> = PhoneVisionClient.request(
        VisionProviders.context,
        image,
        question,
        route,
        extraHeaders,
        jsonBody,
    )
}
