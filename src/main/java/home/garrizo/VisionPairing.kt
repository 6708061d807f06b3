/*
 * Drives the device side of a desktop pairing handshake through VisionClient: `request` sends the
 * device name, shows the returned code, then polls status every two seconds until approval,
 * refusal or a three-minute limit. On approval it saves the credentials, hands them to `onPaired`
 * and confirms completion. The coroutine and `cancel` share `generation` and `socket`. A
 * superseded run closes its connection and leaves `state` alone.
 */
package home.garrizo

import android.content.Context
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Runs the device side of the time-limited pairing exchange. The request
 * secret authorizes status, completion, and device-initiated cancellation.
 */
internal class VisionPairing(private val context: Context, private val scope: CoroutineScope) {
    private var task: Job? = null
    /**
     * Each `cancel` increments this, and a run keeps the value it started with. A run launched at
     * 3 finds 4 after a `cancel`, so its failure message and socket reset are skipped.
     */
    @Volatile private var generation = 0
    /**
     * Set by `call` on every new connection, so `cancel` can close it and end a blocking read that
     * coroutine cancellation alone would not stop.
     */
    @Volatile private var socket: Socket? = null
    val state = MutableStateFlow(VisionPairingState())

    fun cancel() {
        generation++
        task?.cancel(); task = null
        runCatching { socket?.close() }
        socket = null
        // Replaces state only for a run still in progress, so a completed pairing message stays
        // visible.
        if (state.value.busy) {
            state.value = VisionPairingState(message = "Pairing cancelled. Existing pairing kept.")
        }
    }

    fun request(address: String, name: String, onPaired: (Triple<String, String, String>) -> Unit) {
        // A busy run is never replaced here, so the `cancel` below only clears a finished job and
        // any stale socket.
        if (state.value.busy) return
        cancel()
        val epoch = generation
        state.value = VisionPairingState(busy = true, message = "Requesting desktop approval…")
        task = scope.launch {
            var secret: JSONObject? = null
            var paired = false
            try {
                val created = call(address, epoch, "/pairing/request", JSONObject().put("name", name))
                secret = JSONObject().put("request_id", created.getString("request_id")).put("request_secret", created.getString("request_secret"))
                state.value = VisionPairingState(busy = true, code = created.getString("code"), message = "Open the desktop dashboard, compare this code, and approve this device.")
                // The limit covers every poll, including the first two-second wait. Running out
                // raises `TimeoutCancellationException`, which the catch below turns into the
                // expiry message.
                withTimeout(180_000) {
                    delay(2_000)
                    var status = call(address, epoch, "/pairing/status", secret!!)
                    while (true) {
                        when (status.getString("status")) {
                            "approved" -> {
                                val result = Triple(address.trim(), status.getString("device_id"), status.getString("token"))
                                VisionCredentials(context).save(result.first, result.second, result.third)
                                onPaired(result); paired = true
                                // `paired` is already true, so a failed completion call neither
                                // fails the pairing nor triggers the withdrawal in `finally`.
                                runCatching { call(address, epoch, "/pairing/complete", secret!!) }
                                break
                            }
                            "pending" -> { delay(2_000); status = call(address, epoch, "/pairing/status", secret!!) }
                            "denied" -> throw IllegalStateException("Desktop declined pairing. Check the device name and request again.")
                            else -> throw IllegalStateException("Pairing expired or was revoked. Request pairing again.")
                        }
                    }
                    state.value = VisionPairingState(paired = true, message = "Paired with desktop. Token saved securely; no copying needed.")
                }
            } catch (error: Exception) {
                // Ordinary cancellation is rethrown so the job really stops, while a timeout falls
                // through and is reported like any other failure.
                if (error is CancellationException && error !is TimeoutCancellationException) throw error
                if (epoch == generation) state.value = VisionPairingState(message = if (error is TimeoutCancellationException) "Pairing expired. Request pairing again." else "Pairing failed: ${(error.message ?: "").take(160)}")
            } finally {
                // A stale run must not clear the socket that a newer run has since stored.
                if (epoch == generation) socket = null
                // An unfinished request is withdrawn on the desktop even when this job is cancelled.
                secret?.let { request -> if (!paired) withContext(NonCancellable + Dispatchers.IO) {
                    runCatching { VisionClient.request(address, device = "", token = "", route = "/pairing/cancel", jsonBody = request) }
                } }
            }
        }
    }

    private suspend fun call(address: String, epoch: Int, path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // A connection opened after this run was superseded is closed at once, so the outdated
        // request cannot go on.
        VisionClient.request(address, device = "", token = "", route = path, jsonBody = body, socketReady = { current ->
            socket = current
            if (epoch != generation) current.close()
        }).first
    }
}
