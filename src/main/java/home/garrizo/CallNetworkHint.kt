/*
 * Builds, sends, validates and compares a Wi-Fi hint exchanged between call peers. from and read
 * make the local hint, json serializes it, and parse checks a peer's copy. warning compares the
 * two hints to explain likely audio dropouts. Only a hashed network name is exchanged, yet peers
 * in the same household can still tell whether they share a network.
 */
package home.garrizo

import android.content.Context
import android.net.wifi.WifiManager
import org.json.JSONObject
import java.security.MessageDigest

data class CallNetworkHint(
    val network: String = "",
    val weak: Boolean = false,
    val band: String = "",
    val supported: Boolean = false,
) {
    /**
     * supported is sent as version 1 or 0, and parse treats only 1 as supported.
     */
    fun json(): JSONObject = JSONObject()
        .put("version", if (supported) 1 else 0)
        .put("network", network)
        .put("weak", weak)
        .put("band", band)

    fun summary(): String =
        "Wi-Fi name ${if (network.isEmpty()) "unavailable" else "available"}; band ${band.ifEmpty { "unknown" }}; ${if (weak) "weak signal" else "no weak-signal warning"}"

    /**
     * Every advice line that applies is joined with spaces, and an empty result means there is
     * nothing to warn about. A network or band mismatch is reported only when both sides know the
     * value.
     */
    fun warning(remote: CallNetworkHint): String = listOf(
        "Devices are on different Wi-Fi networks. If the call cuts out, try connecting both to the same Wi-Fi."
            .takeIf { network.isNotEmpty() && remote.network.isNotEmpty() && network != remote.network },
        "Devices use different Wi-Fi bands ($band / ${remote.band}). If audio cuts out, try the same Wi-Fi network and band."
            .takeIf { band.isNotEmpty() && remote.band.isNotEmpty() && band != remote.band },
        "Wi-Fi names could not be compared. Android may hide them without precise location permission and Location enabled. The call is still allowed."
            .takeIf { supported && remote.supported && (network.isEmpty() || remote.network.isEmpty()) },
        "A device has weak Wi-Fi signal. Audio may cut out; move closer to the router or extender."
            .takeIf { weak || remote.weak },
    ).filterNotNull().joinToString(" ")

    companion object {
        private val bands = setOf("2.4 GHz", "5 GHz", "6 GHz", "60 GHz")

        // A network value that is not a 64-character lowercase hex digest, or a band outside the
        // known labels, becomes empty. This way only expected values reach the warning text.
        fun parse(json: JSONObject?): CallNetworkHint {
            val network = json?.optString("network")
                ?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }
                .orEmpty()
            val band = json?.optString("band")?.takeIf { it in bands }.orEmpty()
            return CallNetworkHint(
                network,
                json?.optBoolean("weak") ?: false,
                band,
                json?.optInt("version") == 1,
            )
        }

        fun from(rawSsid: String?, rssi: Int, household: String, frequency: Int = 0): CallNetworkHint {
            // Removes the quotes Android puts around SSIDs and treats blank or placeholder names
            // as unknown.
            val ssid = rawSsid?.removeSurrounding("\"")
                ?.takeIf { it.isNotBlank() && it != "<unknown ssid>" && it != "0x" }
            // Only a household-salted hash of the Wi-Fi name is shared
            val network = ssid?.let {
                // The NUL byte separates household from name in the hashed input. The output is 64
                // lowercase hex characters, which is the form parse accepts.
                MessageDigest.getInstance("SHA-256")
                    .digest("$household\u0000$it".toByteArray())
                    .joinToString("") { byte -> "%02x".format(byte) }
            }.orEmpty()
            // Converts the frequency in MHz to a band label, so 5180 gives "5 GHz". A frequency of
            // 0 or one outside every range gives an empty band.
            val band = when (frequency) {
                in 2400..2500 -> "2.4 GHz"
                in 4900..5924 -> "5 GHz"
                in 5925..7125 -> "6 GHz"
                in 58320..70200 -> "60 GHz"
                else -> ""
            }
            return CallNetworkHint(
                network = network,
                weak = rssi in -126..-76,
                band = band,
                supported = true,
            )
        }

        @Suppress("DEPRECATION")
        fun read(context: Context, household: String): CallNetworkHint = runCatching {
            val connection = (context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
            from(connection.ssid, connection.rssi, household, connection.frequency)
        }.getOrElse { CallNetworkHint(supported = true) }
    }
}
