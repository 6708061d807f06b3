/*
 * Runs an app update flow through an UpdateBackend and publishes every step into one
 * AppUpdateState flow. check fetches update info and, when the offered code is newer, can go on to
 * download it; download and install each launch their own coroutine in the given scope. The busy
 * flag keeps these from overlapping: each entry point refuses to start while it is set, and each
 * coroutine clears it in finally. Status text goes through report, which always shows it and
 * speaks it only when voice is requested.
 */
package home.garrizo

import java.net.URISyntaxException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class VoiceUpdates(private val backend: UpdateBackend, private val scope: CoroutineScope, private val installedCode: Int, installedVersion: String, private val show: (String) -> Unit, private val speak: suspend (String) -> Unit, private val errorText: (Throwable) -> String = { it.message ?: "Update failed" }, private val publicWebsite: Boolean = false) {
    // Starts from the backend's current server, and save and check keep state.server matched to
    // backend.server.
    val state = MutableStateFlow(AppUpdateState(installedVersion, backend.server))
    // Holds only the most recently launched job, which is the one cancel targets.
    private var operation: Job? = null
    @Throws(URISyntaxException::class)
    fun save(server: String) { check(!state.value.busy) { "Wait for the update operation to finish" }; val normalized = backend.save(server); state.value = AppUpdateState(state.value.installed, normalized) }
    fun check(download: Boolean = !publicWebsite, voice: Boolean = true, quiet: Boolean = false): Job? {
        if (state.value.busy) { if (!quiet) show("An update operation is already running."); return null }
        // Clearing info and ready at the start means a failed or cancelled check leaves nothing
        // stale to download or install.
        state.value = state.value.copy(server = backend.server, info = null, progress = 0, busy = true, ready = null, error = "", quiet = quiet)
        operation = scope.launch {
            try { if (!quiet) report("Checking for updates.", voice); val info = backend.check(); state.value = state.value.copy(info = info)
                // Only a strictly higher code counts as newer: with installedCode 42, an info.code
                // of 42 reports up to date.
                if (info.code <= installedCode) { if (!quiet) report("Garrizo Home is already up to date.", voice) }
                else if (download && !publicWebsite) downloadVerified(info, voice)
                else report("Update available: ${info.version}", false)
            } catch (e: CancellationException) { state.value = state.value.copy(ready = null, error = "Update interrupted"); report("Update interrupted. Please try again.", false); throw e } catch (e: Exception) { if (!quiet) failed(e, voice) else state.value = state.value.copy(status = "Not checked", info = null, ready = null, error = "") } finally { state.value = state.value.copy(busy = false) }
        }
        return operation
    }

    fun download(): Job? {
        val info = state.value.info ?: return null
        // Also returns null when no check has stored info, or when the stored code is not newer
        // than the installed one.
        if (state.value.busy || info.code <= installedCode) return null
        state.value = state.value.copy(progress = 0, busy = true, ready = null, error = "", quiet = false)
        operation = scope.launch {
            try { downloadVerified(info, false) } catch (e: CancellationException) { state.value = state.value.copy(ready = null, error = "Update interrupted"); throw e } catch (e: Exception) { failed(e, false) } finally { state.value = state.value.copy(busy = false) }
        }
        return operation
    }

    // The update info must come from the server that is currently configured.
    private suspend fun downloadVerified(info: UpdateInfo, voice: Boolean) {
        check(backend.server == state.value.server) { "Update server changed; check again" }; report("An update is available. Downloading it now.", voice)
        // Out-of-range progress is clamped, so 130 becomes 100. The ready path is set only after
        // backend.download returns.
        val path = backend.download(info) { progress -> state.value = state.value.copy(progress = progress.coerceIn(0, 100)) }; state.value = state.value.copy(progress = 100, ready = path); report("The update is downloaded and ready to install.", voice)
    }

    // Clearing ready on failure means install cannot pick up a file from a download that went
    // wrong.
    private suspend fun failed(error: Throwable, voice: Boolean) { val text = errorText(error); state.value = state.value.copy(ready = null, error = text); report(text, voice) }
    private suspend fun report(text: String, voice: Boolean) { state.value = state.value.copy(status = text); show(text); if (voice) speak(text) }

    // This also works when nothing is running. A cancelled coroutine's own CancellationException
    // handler can still run afterwards and write its interrupted error.
    fun cancel() { operation?.cancel(); state.value = state.value.copy(status = "Download cancelled", info = null, ready = null, error = "") }
    fun later() { if (!state.value.busy) state.value = state.value.copy(status = "Update postponed", info = null, ready = null, error = "") }
    fun install(): Job? {
        // Install needs a downloaded file. Its errors are shown but never spoken.
        val file = state.value.ready ?: return null; if (state.value.busy) return null; state.value = state.value.copy(status = "Verifying update\u2026", busy = true)
        operation = scope.launch {
            try { backend.install(file) } catch (e: CancellationException) { throw e } catch (e: Exception) { val text = errorText(e); state.value = state.value.copy(status = text, error = text); show(text) } finally { state.value = state.value.copy(busy = false) }
        }
        return operation
    }
}
