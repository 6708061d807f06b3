/*
 * Shows a share button that opens a dialog offering the app's download page as a QR code and as
 * text, a button to send the link, and a button to send the installer offline. Three remembered
 * states drive it: open shows the dialog, offlineBusy marks an installer share in progress, and
 * shareError holds the message shown at the bottom. While offlineBusy is true, the dialog can't be
 * dismissed and its buttons are disabled. The installer work runs in a coroutine that always
 * clears offlineBusy when it ends.
 */
package home.garrizo

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.launch

@Composable
internal fun ShareGarrizoHome(context: Context) {
    // Tapping the outer button sets this to true and clears any old error; Done or a dismiss
    // request sets it to false.
    var open by remember { mutableStateOf(false) }
    // Set just before the installer coroutine starts and reset in its finally block, so it can't
    // stay true after a failure.
    var offlineBusy by remember { mutableStateOf(false) }
    var shareError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    OutlinedButton(
        onClick = { open = true; shareError = null },
        modifier = Modifier.fillMaxWidth()
    ) {
        Icon(Icons.Default.Share, contentDescription = "Share Nestor App")
        Spacer(Modifier.width(6.dp))
        Text("Share QR code and link")
    }
    if (open) {
        // QR code is encoded once and remembered.
        val qr = remember {
            val url = "https://downloads.example/app/"
            val size = 440
            // The returned BitMatrix is indexed as [x, y] and has size by size modules.
            val bits = MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
            // Pixels fill row by row: index it maps to column it % size and row it / size, so it =
            // 441 gives x = 1, y = 1. Set modules become opaque black and the rest opaque white.
            val pixels = IntArray(size * size) { if (bits[it % size, it / size]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
                // A stride equal to the width means each row of the array follows the previous one
                // with no padding.
                setPixels(pixels, 0, size, 0, 0, size, size)
            }.asImageBitmap()
        }
        val pkg = context.packageName
        // A null or empty list of split APK paths means the app was installed as a single APK.
        val hasSplits = !context.applicationInfo.splitSourceDirs.isNullOrEmpty()
        // The result decides whether the offline button is enabled and whether the notice about
        // installer sharing being unavailable is shown.
        val offline = AppSharePolicy.offline(pkg, "website", false, "0.4.144", hasSplits)
        // Requests to dismiss are ignored while an installer share is running, so the coroutine's
        // state updates still reach a visible dialog.
        AlertDialog(
            onDismissRequest = { if (!offlineBusy) open = false },
            confirmButton = {
                TextButton(
                    onClick = { open = false },
                    enabled = !offlineBusy
                ) { Text("Done") }
            },
            title = { Text("Share Nestor App") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                Text(
                    "Ask your friend to scan this code or send them the download link."
                )
                Image(
                    bitmap = qr,
                    contentDescription = "QR code for the official Nestor App download page",
                    modifier = Modifier.size(180.dp)
                )
                Text(
                    "https://downloads.example/app/"
                )
                OutlinedButton(
                    onClick = {
                        try {
                            // Any Throwable from the link share is caught and turned into the
                            // on-screen message, so the app doesn't crash here.
                            AppSharing.link(context)
                        } catch (_: Throwable) {
                            shareError = "Couldn't open sharing. Please try again."
                        }
                    },
                    enabled = !offlineBusy
                ) {
                    Text("Send download link")
                }
                Text(
                    "No internet? Send the installer with Quick Share or another nearby sharing app. " +
                        "Your friend will need to approve installation on their phone."
                )
                Text(
                    "1. On the receiving phone, turn on Wi-Fi and Bluetooth. Open Quick Share, allow receiving from nearby devices and keep the phone unlocked."
                )
                Text(
                    "2. On this phone, tap Send installer offline, choose Quick Share and select your friend's phone. They then accept the file."
                )
                Text(
                    "3. On their phone, open the received APK and tap Install. If Android asks, allow installation from the file app opening it, such as My Files."
                )
                OutlinedButton(
                    onClick = {
                        offlineBusy = true
                        shareError = null
                        scope.launch {
                            // The scope comes from rememberCoroutineScope, so this work is
                            // cancelled if the composable leaves the composition.
                            try {
                                val intent = AppSharing.installer(context)
                                // The chooser title tells the user to pick Quick Share; any
                                // Exception from building the intent or starting the activity ends
                                // in the catch below.
                                context.startActivity(
                                    Intent.createChooser(intent, "Send installer · choose Quick Share")
                                )
                            } catch (_: Exception) {
                                shareError = "Couldn't share the installer. Please use the download link instead."
                            } finally {
                                // Runs after success, failure or cancellation, which re-enables
                                // the buttons and lets the dialog close again.
                                offlineBusy = false
                            }
                        }
                    },
                    enabled = offline && !offlineBusy
                ) {
                    Text(if (offlineBusy) "Preparing installer…" else "Send installer offline")
                }
                // The progress bar appears only while the installer is being prepared.
                if (offlineBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (!offline) {
                    Text("Installer sharing isn't available for this installation. Please share the download link.")
                }
                Text("This shares the app only. Your home, messages and pairing details stay private.")
                // Nothing is shown while shareError is null.
                shareError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        )
    }
}
