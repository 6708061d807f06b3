/*
 * Shows a button that opens a scrollable dialog listing the licence files bundled under the app's
 * licenses asset folder. Opening the dialog starts produceState, which runs loadLicences on the IO
 * dispatcher and shows a placeholder until the combined text arrives.
 */
package home.garrizo

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A "Licenses" button and dialog that shows the licence texts bundled in
 * assets/licenses/, loaded off the main thread.
 */
@Composable
fun ThirdPartyNotices(context: Context) {
    var showDialog by remember { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) { Text(stringResource(R.string.about_licenses)) }

    if (showDialog) {
        // This producer starts only while the dialog is shown, so each time the dialog is reopened
        // the placeholder appears and the files are read again.
        val text by produceState("Loading licences…") {
            value = withContext(Dispatchers.IO) { loadLicences(context) }
        }
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text("Close") } },
            title = { Text(stringResource(R.string.about_licenses)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) { Text(text) }
            },
        )
    }
}

private fun loadLicences(context: Context): String = try {
    // Bundled asset licences, sorted by file name.
    context.assets.list("licenses").orEmpty().sorted()
        .joinToString("\n\n") { name -> readLicence(context, name) }
} catch (e: Throwable) {
    "Couldn't open licences. Please contact support@vendor.example."
}

private fun readLicence(context: Context, name: String): String =
    context.assets.open("licenses/$name").bufferedReader().use { "── $name ──\n" + it.readText() }
