/*
 * Uploads one speech event as a single-event batch over HTTP POST and returns only when the server
 * echoes that batch as accepted; every failure is thrown. A shared daemon timer disconnects any
 * exchange that is still running after 25 s, so the timer thread never keeps the process alive.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object PrioritySpeechTransport {
    private val deadlines =
        Executors.newSingleThreadScheduledExecutor {
            Thread(it, "speech-upload-deadline").apply { isDaemon = true }
        }

    fun send(
        event: JSONObject,
        endpoint: String = "http://192.168.20.3:8080/garrizo-telemetry/"
    ) {
        // A fresh batchId per call lets the acknowledgement be matched to this exact request.
        val batch = UUID.randomUUID().toString()
        val bytes = JSONObject()
            .put("deviceId", event.getString("deviceId"))
            .put("batchId", batch)
            .put("events", JSONArray().put(event))
            .toString()
            .toByteArray()
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        // Hard cap on the whole exchange: the connection is dropped if it is still open after 25 s.
        val deadline = deadlines.schedule({ connection.disconnect() }, 25, TimeUnit.SECONDS)
        try {
            // With redirects off, a 3xx reply fails the 200 check rather than being followed.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The fixed length matches the byte array, so the body is sent unchunked.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            check(connection.responseCode == 200) { "HTTP ${connection.responseCode}" }
            // Reads until end of stream, at most 4096 characters; empty or larger replies are rejected.
            val body = connection.inputStream.bufferedReader().use {
                val buffer = CharArray(4097)
                var read = 0
                while (read < buffer.size) {
                    val n = it.read(buffer, read, buffer.size - read)
                    if (n < 0) break
                    read += n
                }
                require(read in 1 until 4097)
                String(buffer, 0, read)
            }
            val response = JSONObject(body)
            // The reply must name this batchId and report accepted as 1; any other value, such as
            // accepted 0 or a stale batchId, counts as a failure.
            require(response.optString("batchId") == batch && response.optInt("accepted") == 1) {
                "Invalid acknowledgement"
            }
        } finally {
            // The timer is cancelled without interrupting it, and the disconnect releases the
            // connection on every path.
            deadline.cancel(false)
            connection.disconnect()
        }
    }
}
