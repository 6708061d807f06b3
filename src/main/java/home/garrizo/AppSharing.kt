/*
 * Builds share intents for the app. link sends a fixed text through a chooser. installer copies
 * the installed base APK into a cache subfolder and compares the copy's package name, version
 * code, version name and signer set with the installed package. It then renames the copy and
 * returns a send intent for a FileProvider URI. installer runs on the IO dispatcher and must be
 * awaited from a coroutine; any failed check throws IllegalStateException.
 */
package home.garrizo

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shares either a download link or a verified copy of the installed APK through Android's
 *  system share sheet. The copy is only shared when its package name, version and signers
 *  match the installed app. */
object AppSharing {
    private const val link = "https://downloads.example/home/"
    private const val extra = "Try Garrizo Home for calls, intercom and messages over home Wi-Fi."

    fun link(context: Context) {
        val text = "$extra $link"
        // createChooser makes the system show its picker every time instead of reusing a default
        // target.
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "Share Garrizo Home",
            ),
        )
    }

    /**
     * Returns the intent without starting it, so the caller decides when to launch it.
     */
    suspend fun installer(context: Context): Intent = withContext(Dispatchers.IO) {
        // The last argument is true when the app is installed as split APKs, because only the base
        // sourceDir is copied below. A false result aborts before any file is touched.
        check(
            AppSharePolicy.offline(
                context.packageName,
                "website",
                false,
                "0.4.144",
                !context.applicationInfo.splitSourceDirs.isNullOrEmpty(),
            )
        )
        // check fails if the folder is missing and cannot be created, for example when a plain
        // file already has that name.
        val directory = File(context.cacheDir, "shared-installer").apply {
            check(isDirectory || mkdirs())
        }
        val target = File(directory, "Garrizo-Home-0.4.144.apk")
        // Copying goes to a fixed temporary name first, so a half-written or failed copy never
        // replaces the shared file.
        val temp = File(directory, "installer.tmp")
        try {
            // Streams the copy with a 128 KiB buffer.
            File(context.applicationInfo.sourceDir).inputStream().use { input ->
                temp.outputStream().use { output -> input.copyTo(output, 128 * 1024) }
            }
            val flags = if (Build.VERSION.SDK_INT >= 28) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }
            val installed = context.packageManager.getPackageInfo(context.packageName, flags)
            // Reads the copy with the same flags so both PackageInfo objects carry comparable
            // signing data; null means the archive could not be parsed.
            val shared = context.packageManager.getPackageArchiveInfo(temp.absolutePath, flags)
                ?: error("Installer unavailable")
            // The copy must be the same package, version and signers as the running app.
            check(
                shared.packageName == installed.packageName &&
                    shared.version() == installed.version() &&
                    shared.versionName == installed.versionName
            )
            // Requiring a non-empty set stops two empty signer sets from counting as a match.
            check(installed.signatures().isNotEmpty() && shared.signatures() == installed.signatures())
            // An older target is deleted first because renameTo can fail when the destination
            // exists.
            check(!target.exists() || target.delete())
            check(temp.renameTo(target))
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", target)
            Intent(Intent.ACTION_SEND)
                .setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .apply {
                    // The URI is also placed in ClipData, so the read grant from the flag reaches
                    // whichever receiver is chosen.
                    clipData = ClipData.newRawUri("Garrizo Home installer", uri)
                }
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } finally {
            // This also runs on success; after a successful rename temp no longer exists, so
            // delete just returns false.
            temp.delete()
        }
    }

    /**
     * longVersionCode also covers the major part, which the older int versionCode lacks.
     */
    private fun PackageInfo.version(): Long =
        if (Build.VERSION.SDK_INT >= 28) longVersionCode else {
            @Suppress("DEPRECATION") versionCode.toLong()
        }

    /**
     * Signers are compared as Base64 strings in a set, so their order does not matter.
     */
    private fun PackageInfo.signatures(): Set<String> =
        (if (Build.VERSION.SDK_INT >= 28) signingInfo?.apkContentsSigners.orEmpty()
        else @Suppress("DEPRECATION") signatures.orEmpty())
            .map { Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP) }
            .toSet()
}
