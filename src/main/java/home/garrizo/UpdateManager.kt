/*
 * Finds, downloads, checks and starts installing a newer APK of the running app. Distribution
 * flags choose the path: website builds fetch a signed release manifest over PublicHttps and check
 * it with PublicReleasePolicy, development builds read version.json from a configurable server
 * reached through UpdateTransport, and Play builds are refused. The expected order is check, then
 * download with the returned UpdateInfo, then install with the returned Uri. download and install
 * share the cached APK file and readyInfo, so install only proceeds after a download whose file
 * passed verify. The last accepted release sequence and digest live in preferences and are fed
 * into every later policy check.
 */
package home.garrizo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Owns a single cached APK path in the cache directory; the init block deletes any copy left by an
 * earlier process, so a leftover file is never treated as ready.
 */
class UpdateManager(private val context: Context) {
    /**
     * Holds server_url, release_sequence and release_digest.
     */
    private val preferences = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    private val file = File(context.cacheDir, "garrizo-update.apk")

    /**
     * Cleared at the start of every download and set only after verify succeeds; install reads it
     * to know which UpdateInfo the cached file belongs to.
     */
    private var readyInfo: UpdateInfo? = null

    /**
     * Website builds use a fixed manifest address, Play builds an empty string because check and
     * download refuse them, and other builds the saved server or the default when nothing is
     * saved.
     */
    val serverUrl: String
        get() = if (Distribution.website) {
            "https://updates.example/app/latest.json"
        } else if (Distribution.play) {
            ""
        } else {
            preferences.getString("server_url", "https://192.168.20.3/") ?: "https://192.168.20.3/"
        }

    /**
     * Allowed only in development builds; the cached APK is deleted because it came from the
     * previous server, and the normalized value is returned so the caller can show what was
     * actually stored.
     */
    fun saveServer(value: String): String {
        check(!Distribution.website && !Distribution.play)
        val normalized = UpdateServer.normalize(value)
        preferences.edit().putString("server_url", normalized).apply()
        file.delete()
        return normalized
    }

    /**
     * Rebuilt on every access from the package name, a channel name, 177, an embedded public key
     * and the manifest address; check, verified, verify and PublicHttps all take it from here.
     */
    private val publicPolicy: PublicReleasePolicy
        get() = PublicReleasePolicy(
            context.packageName,
            "website",
            177,
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA6sxRsKUyQK7xZRdbKpYvuaq9fpFvsGeyWs1wF74RxWWO3yWyM54a9jZL4vgNPLlrwkZP5+AI0gfrCMNu4REF+/qsV47LdgFOHtSzZeF8XSj0Gqy8l/WnOVCncdummBlEjmDnqZWMmmqu1WuVDoLF7/aA/B3DBcYo1lATnGdnKiyXk4CFfs08jXt0So4wM4ITnGXTPB8YIv1Cw56JXWSq+bZuj9H09I+jNa1/vpSml5ZfhiOPBAqhcAJgCyWCpILV52TB216Y8iI8Ae+cwkg/cZ+bE4qhczJvLJ6xMWTjAfDgkj9c6R7niZnSsK344L8Rtv25pFO8Ps8pe4hj1ANL6M4GNgIq5ccBYbSkT8KxkRvhMvJYQqWieyzvXrZtFzk/NNsOhyPHg2eawLy9Nn6aICtZhzAja6mPdgmdbQtxDSDLd0ZXNC1eGy/OF60k4gJxnLD7EfkgKzp5JP0SpAwcifzSpOgIwY8t8XUdizdMFFEnebB2G8MSrk8IOfAlaQLpAgMBAAE=",
            "https://updates.example/app/latest.json"
        )

    /**
     * Re-runs the policy check on the envelope carried by info against the stored sequence and
     * digest and the current time, and requires the result to equal info, so an UpdateInfo whose
     * fields differ from its signed envelope is rejected.
     */
    private fun verified(info: UpdateInfo): UpdateInfo {
        val policy = publicPolicy
        return policy.verify(
            info.envelope,
            System.currentTimeMillis(),
            preferences.getLong("release_sequence", 0L),
            preferences.getString("release_digest", "").orEmpty()
        ).also { require(it == info) }
    }

    private fun requireOfficial() {
        check(Distribution.website && Distribution.configured) {
            "Official updates are not configured in this build."
        }
    }

    // The development server is trusted through the certificate bundled as a raw resource.
    private fun transport(address: String = serverUrl): UpdateTransport {
        // The certificate is parsed on every call; a resource that is not X.509 makes
        // generateCertificate or the cast throw.
        val trustedServer = context.resources.openRawResource(R.raw.update_server).use { stream ->
            CertificateFactory.getInstance("X.509").generateCertificate(stream) as X509Certificate
        }
        return UpdateTransport(trustedServer, address)
    }

    /**
     * Runs on Dispatchers.IO because every step below blocks on the network or storage.
     */
    suspend fun check(address: String = serverUrl): UpdateInfo = withContext(Dispatchers.IO) {
        check(!Distribution.play) { "Use Google Play for updates." }
        // The website path ignores address and always requests serverUrl.
        if (Distribution.website) {
            requireOfficial()
            val publicTransport = PublicHttps(publicPolicy)
            val connection = publicTransport.open(serverUrl)
            try {
                publicTransport.response(connection)
                // Reads in 4 KiB chunks and fails once more than 65536 bytes have arrived, so an
                // oversized response is never held whole in memory.
                val body = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        require(output.size() <= 65536)
                    }
                    output.toString("UTF-8")
                }
                val info = publicPolicy.verify(
                    body,
                    System.currentTimeMillis(),
                    preferences.getLong("release_sequence", 0L),
                    preferences.getString("release_digest", "").orEmpty()
                )
                // commit writes synchronously and reports success; failing here keeps info from
                // being returned while the next check would still compare against the older
                // sequence and digest.
                check(
                    preferences.edit()
                        .putLong("release_sequence", info.sequence)
                        .putString("release_digest", info.payloadDigest)
                        .commit()
                ) { "Cannot save release verification" }
                return@withContext info
            } finally {
                // Runs on success and on every exception, so the connection never outlives the
                // call.
                connection.disconnect()
            }
        }

        check(ReleaseExperience.current.lanUpdates) { "Development updates are unavailable." }
        val connection = transport(address).open("version.json")
        try {
            if (connection.responseCode != 200) error("HTTP ${connection.responseCode} at version.json")
            // This limit counts characters, not bytes, unlike the website path.
            val body = connection.inputStream.bufferedReader().use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(4096)
                while (true) {
                    val count = reader.read(buffer)
                    if (count < 0) break
                    builder.appendRange(buffer, 0, count)
                    require(builder.length <= 65536) { "version.json too large" }
                }
                builder.toString()
            }
            UpdateTransport.parse(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns a FileProvider Uri for the verified APK; progress values are percentages from 0 to
     * 100.
     */
    suspend fun download(info: UpdateInfo, onProgress: (Int) -> Unit): Uri = withContext(Dispatchers.IO) {
        check(!Distribution.play)
        // Both are reset before anything can fail, so an interrupted download never leaves an
        // earlier APK ready to install.
        readyInfo = null
        file.delete()
        if (Distribution.website) {
            requireOfficial()
            verified(info)
            // A website update must carry a version code above 177.
            require(info.code > 177)
        } else {
            check(ReleaseExperience.current.lanUpdates)
        }
        val publicTransport = if (Distribution.website) PublicHttps(publicPolicy) else null
        val connection = publicTransport?.open(info.apk) ?: transport().open(info.apk)
        try {
            publicTransport?.response(connection)
            if (connection.responseCode != 200) error("HTTP ${connection.responseCode} downloading APK")
            // Website builds expect the manifest size; development builds use Content-Length,
            // which is -1 when the server does not send one.
            val expected = if (Distribution.website) info.size else connection.contentLengthLong
            if (Distribution.website && connection.contentLengthLong >= 0) {
                require(connection.contentLengthLong == info.size)
            }
            // For example, an expected 20,971,520 bytes needs more than 26,214,400 free; an
            // unknown length of -1 becomes 1 MiB plus 5 MiB, 6,291,456.
            val required = maxOf(expected, 1_048_576L) + 5_242_880L
            require(file.parentFile!!.usableSpace > required) { "Insufficient storage for update" }
            var downloaded = 0L
            if (Distribution.website) {
                // Captured here because the lambda passed to UpdateTransfer.copy cannot suspend,
                // yet ensureActive still lets it abort on cancellation.
                val cancellation = currentCoroutineContext()
                connection.inputStream.use { input ->
                    UpdateTransfer.copy(
                        input,
                        file,
                        info.size,
                        { cancellation.ensureActive() },
                        onProgress
                    )
                }
                downloaded = file.length()
            } else {
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            // Checked before each read so cancelling the coroutine stops the copy
                            // between chunks.
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer)
                            if (count < 0) break
                            downloaded += count
                            // Development builds cap the download at 150 MiB.
                            require(downloaded <= if (Distribution.website) info.size else 150L * 1024L * 1024L) {
                                "APK too large"
                            }
                            output.write(buffer, 0, count)
                            // Progress is reported only with a known length; 5,242,880 of
                            // 20,971,520 bytes gives 25.
                            if (expected > 0) {
                                withContext(Dispatchers.Main) {
                                    onProgress(((downloaded * 100) / expected).toInt().coerceIn(0, 100))
                                }
                            }
                        }
                    }
                }
            }
            require(downloaded > 0) { "Incomplete APK" }
            // A download that ends early, or runs past a known length, is rejected here.
            if (expected >= 0) require(downloaded == expected) { "Incomplete APK" }
            // readyInfo is set only after this passes, so install never sees an unchecked file.
            verify(info)
            readyInfo = info
            FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        } catch (exception: Exception) {
            file.delete()
            throw exception
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Encodes each signer certificate as Base64 into a set, so comparison ignores order; missing
     * signing data yields an empty set.
     */
    private fun signers(packageInfo: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= 28) {
            packageInfo.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION") packageInfo.signatures
        } ?: arrayOf()
        return signatures.map { certificate ->
            Base64.encodeToString(certificate.toByteArray(), Base64.NO_WRAP)
        }.toSet()
    }

    /**
     * Checks the cached APK's package name, version code, signers against the installed app and
     * SHA-256 against info; website builds also recheck the envelope and archive a record of the
     * result.
     */
    private fun verify(info: UpdateInfo) {
        val packageManager = context.packageManager
        val flags = if (Build.VERSION.SDK_INT >= 28) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val downloaded = packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("Invalid APK")
        require(downloaded.packageName == context.packageName) { "APK package mismatch" }
        val code = if (Build.VERSION.SDK_INT >= 28) {
            downloaded.longVersionCode
        } else {
            @Suppress("DEPRECATION") downloaded.versionCode.toLong()
        }
        // The archive's version must exceed 177 and match the manifest exactly.
        require(code > 177L && code == info.code.toLong()) {
            "APK version mismatch or downgrade"
        }
        val installed = packageManager.getPackageInfo(context.packageName, flags)
        val downloadedSigners = signers(downloaded)
        // Requiring a non-empty set stops two unsigned results from comparing equal.
        require(downloadedSigners.isNotEmpty() && downloadedSigners == signers(installed)) {
            "APK signing certificate mismatch"
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Lowercase hex, compared without case against info.sha256.
        val sha256 = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        require(sha256.equals(info.sha256, true)) { "APK SHA-256 mismatch" }
        if (Distribution.website) {
            verified(info)
            publicPolicy.archive(
                info,
                downloaded.packageName,
                code,
                downloaded.versionName,
                signers(downloaded),
                signers(installed),
                file.length(),
                sha256
            )
        }
    }

    /**
     * Re-runs verify because the file may have changed since download finished.
     */
    suspend fun install(uri: Uri) = withContext(Dispatchers.IO) {
        check(!Distribution.play && Distribution.updates)
        val info = readyInfo ?: error("Check and download the update again.")
        // Only the Uri pointing at the cached file is accepted, so a caller cannot install some
        // other content.
        require(uri == FileProvider.getUriForFile(context, "${context.packageName}.files", file))
        verify(info)
        require(context.packageManager.canRequestPackageInstalls()) {
            "Allow Garrizo Home to request an update installation"
        }
        // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
        // open the file through the FileProvider.
        withContext(Dispatchers.Main) {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    /**
     * Runs when the manager is created, before any download, since readyInfo starts null.
     */
    init {
        file.delete()
    }
}
