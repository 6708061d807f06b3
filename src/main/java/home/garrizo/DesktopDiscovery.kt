/*
 * Finds a desktop server on the Wi-Fi network by UDP broadcast, checks it, and stores its
 * update-server and Vision addresses. start launches a coroutine loop that calls scan, then waits
 * up to 30 seconds or until scanSoon signals the conflated channel; stop cancels that loop. Each
 * scan broadcasts a JSON probe with a fresh nonce and collects replies through
 * DesktopOffer.addresses. It keeps only pairs that UpdateManager.check accepts and requires
 * exactly one. status holds user-facing text, and searchingSince, which searching, scanSoon, stop
 * and scan all share, times the two-minute message change.
 */
package home.garrizo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONException
import org.json.JSONObject

class DesktopDiscovery(
    private val context: Context,
    private val scope: CoroutineScope,
    private val diagnostics: AudioDiagnostics
) {
    val status = MutableStateFlow("")
    /**
     * CONFLATED keeps at most one pending wake, so several scanSoon calls before the loop waits
     * cause only one early scan.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null
    /**
     * Zero means no search start is recorded; searching sets it on its first call, and scanSoon,
     * stop and a successful scan reset it.
     */
    @Volatile private var searchingSince = 0L

    /** Scans repeatedly, waiting up to 30 seconds or until [scanSoon] between scans. **/
    fun start() {
        if (!ReleaseExperience.current.desktop) return
        // Prevents a second loop; after stop clears job, start launches a fresh one.
        if (job?.isActive == true) return
        searching()
        job = scope.launch {
            while (isActive) {
                // CancellationException is rethrown so that cancellation from stop ends the loop
                // instead of being logged as a failed search.
                try { scan() } catch (e: CancellationException) { throw e }
                catch (e: Exception) { searching(); diagnostics.detail("Desktop discovery", "Search failed: ${e.javaClass.simpleName}") }
                // A timeout returns null; either way the loop scans again.
                withTimeoutOrNull(30_000) { wake.receive() }
            }
        }
    }

    /** Restarts the search message timer and wakes the scan loop. **/
    fun scanSoon() { if (!ReleaseExperience.current.desktop) return; searchingSince = 0L; searching(); wake.trySend(Unit) }

    /** Shows a searching message that changes after two minutes without success. **/
    private fun searching() {
        val now = SystemClock.elapsedRealtime()
        if (searchingSince == 0L) searchingSince = now
        // Example: a start recorded at 10,000 ms and a current time of 70,000 ms gives 60,000,
        // under 120,000, so the first message shows; at 140,000 ms the second one shows.
        status.value = if (now - searchingSince < 120_000)
            "Finding desktop servers — allow up to 2 minutes. Intercom still works."
        else "Desktop not found yet. Check it is running on the same network; searching continues."
    }

    fun stop() { job?.cancel(); job = null; status.value = ""; searchingSince = 0 }

    private suspend fun scan() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Only the first Wi-Fi network is used; with none, the status changes and searchingSince
        // is left as it is.
        val wifi = cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: run { status.value = "Waiting for Wi-Fi to find desktop servers."; return }
        val nonce = UUID.randomUUID().toString()
        val found = mutableListOf<Pair<String, String>>()
        DatagramSocket().use { socket ->
            wifi.bindSocket(socket)
            socket.broadcast = true
            // Each receive blocks for at most 700 ms.
            socket.soTimeout = 700
            val payload = JSONObject()
                .put("service", "garrizo-desktop-v1")
                .put("nonce", nonce)
                .toString()
                .toByteArray()
            // A set drops duplicates when several subnets share a broadcast address.
            val targets = mutableSetOf("255.255.255.255")
            // Add the directed broadcast address of every IPv4 subnet on the Wi-Fi link.
            cm.getLinkProperties(wifi)?.linkAddresses
                ?.filter { it.address is Inet4Address && it.prefixLength in 1..30 }
                ?.forEach { link ->
                    val bytes = link.address.address
                    // Packs the four bytes big-endian into an Int; masking with 255 undoes the
                    // sign extension of Kotlin bytes.
                    val address = ((bytes[0].toInt() and 255) shl 24) or
                        ((bytes[1].toInt() and 255) shl 16) or
                        ((bytes[2].toInt() and 255) shl 8) or
                        (bytes[3].toInt() and 255)
                    val mask = (-1) shl (32 - link.prefixLength)
                    val broadcast = address or mask.inv()
                    targets += listOf(24, 16, 8, 0).joinToString(".") {
                        ((broadcast ushr it) and 255).toString()
                    }
                }
            targets.forEach { target ->
                socket.send(DatagramPacket(payload, payload.size, InetAddress.getByName(target), 8767))
            }
            // Reads at most 8 replies; the first timeout ends collection.
            for (attempt in 0 until 8) {
                val buffer = ByteArray(2048)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    found += DesktopOffer.addresses(
                        packet.address.hostAddress,
                        JSONObject(String(packet.data, 0, packet.length)),
                        nonce
                    )
                } catch (_: SocketTimeoutException) {
                    // Malformed replies are skipped but still use up an attempt.
                    break
                } catch (_: IllegalArgumentException) {
                } catch (_: JSONException) {
                }
            }
        }
        if (found.isEmpty()) {
            searching(); diagnostics.detail("Desktop discovery", "No LAN reply; check desktop launcher and UDP 8767 firewall allowance"); return
        }
        val updater = UpdateManager(context)
        // distinct merges the same server answering several broadcasts; any exception from check
        // drops that pair.
        val verified = found.distinct().filter { runCatching { updater.check(it.first) }.isSuccess }
        // Zero or several verified servers count as not found.
        if (verified.size != 1) {
            searching(); diagnostics.detail("Desktop discovery", "No unique certificate-verified desktop (${verified.size} verified)"); return
        }
        val (server, vision) = verified.single()
        if (updater.serverUrl != server) updater.saveServer(server)
        val registration = VisionCredentials(context)
        // If credentials cannot be loaded, the update server stays saved and the status is left
        // unchanged.
        val credentials = runCatching { registration.load() }.getOrNull() ?: return
        val oldVision = credentials.first
        if (oldVision != vision) {
            // The discovered Vision address is only stored after a request with the saved credentials succeeds.
            if (credentials.third.isNotBlank()) {
                val preserved = runCatching {
                    VisionClient.request(vision, credentials.second, credentials.third)
                }.isSuccess
                if (!preserved) {
                    diagnostics.detail("Desktop discovery", "Update server found; Vision authentication/health check failed; existing Vision address preserved")
                    status.value = "Update server synced; AI Vision needs its connection checked."
                    return
                }
            }
            registration.discoveredAddress(vision)
        }
        // Resets the timer so that a later failure starts a new two-minute window.
        searchingSince = 0
        status.value = "Desktop server addresses synced"
        diagnostics.detail("Desktop discovery", "Verified desktop $server · Vision $vision")
    }
}
